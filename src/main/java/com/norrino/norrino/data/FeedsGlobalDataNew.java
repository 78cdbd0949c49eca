/*
 * Lazily creates one shared FeedsGlobalDataNew; getInstanceIfExists returns it, or null, without
 * creating one.
 */
package com.norrino.norrino.data;

public class FeedsGlobalDataNew extends FeedsGlobalData{
	
	private static FeedsGlobalDataNew instance;
	
	public static FeedsGlobalDataNew getInstance(){
		
		if(instance == null){
			
			instance = new FeedsGlobalDataNew();
			
			return instance;
			
		}else{
			
			return instance;
		}
	}
	public static FeedsGlobalDataNew getInstanceIfExists(){		

			return instance;
	}

}
