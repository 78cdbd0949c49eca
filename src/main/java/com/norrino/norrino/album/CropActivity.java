/*
 * Extends the CropImage activity so that dialog id 834 gets a ProgressDialog with the message
 * "Cropping", while every other id goes to the inherited onCreateDialog.
 */
package com.norrino.norrino.album;

import android.app.Dialog;
import android.app.ProgressDialog;

import org.droidkit.image.app.crop.CropImage;

public class CropActivity extends CropImage {
	

	protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        
        switch (id) {
            // progress dialog shown while the image is being cropped
            case 834:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage("Cropping");
                dialog = pd;
                break;
            
            default:
                // Any id other than 834 is left to CropImage, and whatever it returns is passed
                // back unchanged.
                dialog = super.onCreateDialog(id);
        }
        
        return dialog;
	}
}
