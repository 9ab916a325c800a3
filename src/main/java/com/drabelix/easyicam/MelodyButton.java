/*
 * A Button that carries one of five custom drawable states, so a state-list background can show
 * which melody is selected. setMelody clears all five flags, sets at most one, and calls
 * refreshDrawableState. That makes the framework call onCreateDrawableState, which merges the
 * matching attribute into the state set.
 */
package com.drabelix.easyicam;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class MelodyButton extends Button{
	private static final int[] MELODY_0 = { R.attr.melody_0 };	
    private boolean mMelody_0 = false;    
	private static final int[] MELODY_1 = { R.attr.melody_1 };	
    private boolean mMelody_1 = false;    
	private static final int[] MELODY_2 = { R.attr.melody_2 };	
    private boolean mMelody_2 = false;    
	private static final int[] MELODY_3 = { R.attr.melody_3 };	
    private boolean mMelody_3 = false; 
	private static final int[] MELODY_R = { R.attr.melody_r };	
    private boolean mMelody_r = false; 
    
	public MelodyButton(Context context){
		super(context);
	}
	
	public MelodyButton(Context context, AttributeSet attrs) {
		super(context, attrs);		
	}

	public MelodyButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
    
    
    /**
     * 0 to 3 select MELODY_0 to MELODY_3, and 4 selects MELODY_R. Any other value leaves every
     * flag cleared, so no custom state shows.
     */
    public void setMelody(int selectMelody) {
    	mMelody_0 = false;
    	mMelody_1 = false;
    	mMelody_2 = false;
    	mMelody_3 = false;
    	mMelody_r = false;
    	
    	if(selectMelody == 0){
    		mMelody_0 = true;
    	}else if(selectMelody == 1){
    		mMelody_1 = true;
    	}else if(selectMelody == 2){
    		mMelody_2 = true;
    	}else if(selectMelody == 3){
    		mMelody_3 = true;
    	}else if(selectMelody == 4){
    		mMelody_r = true;    		
    	}
    	refreshDrawableState();
    }
    
    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // Asks for 5 extra slots, one per custom state, so every merge has room even if all the
        // flags were set.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 5);
        if (mMelody_0) {
            mergeDrawableStates(drawableState, MELODY_0);
        }
        if (mMelody_1) {
            mergeDrawableStates(drawableState, MELODY_1);
        }
        if (mMelody_2) {
            mergeDrawableStates(drawableState, MELODY_2);
        }
        if (mMelody_3) {
            mergeDrawableStates(drawableState, MELODY_3);
        }
        if (mMelody_r) {
            mergeDrawableStates(drawableState, MELODY_R);
        }
        return drawableState;
    }
}
