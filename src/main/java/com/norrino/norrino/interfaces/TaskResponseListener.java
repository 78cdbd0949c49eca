/*
 * Receives a task's outcome by integer id, with results in a Bundle.
 */
package com.norrino.norrino.interfaces;

import android.os.Bundle;

public interface TaskResponseListener {
	public void taskSpecial(int taskId, Bundle bundle);
	public void taskSuccess(int taskId, Bundle bundle);
	public void taskFailed(int taskId, Bundle bundle);
	
}
