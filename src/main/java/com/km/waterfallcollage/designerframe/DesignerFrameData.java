/*
 * Static lookup tables for six designer-frame backgrounds, all indexed by the same page position 0
 * to 5: the background drawables, two frames per background (A and B) each with a visible drawable
 * and a mask drawable, the frame placements, the page sizes and the default image URIs. The
 * getFrameBounds methods map a background drawable id back to its row, so callers that hold only
 * waterfallIds[index] can find that background's frame placement. imageUris is mutable shared
 * state: the selection screen fills it with the defaults when it is empty and clears it when
 * destroyed.
 */
package com.km.waterfallcollage.designerframe;

import com.km.waterfallcollage.R;

import java.util.ArrayList;

public class DesignerFrameData {
	
		/**
		 * Mask drawables for frame A. The renderers draw entry i with DST_OUT to cut frame A's
		 * opening out of background i, so each entry must pair with the same entry of frameIdsA.
		 */
		public static final int[] frameBlackIdsA = { 
		R.drawable.framelandscape1_black_16x_12y,
		R.drawable.framelandscape3_black_261x_94y,
		R.drawable.frameportrait3_black_94x_81y,
		R.drawable.frameportrait1_black_73x_46y,
		R.drawable.frameportrait2_black_212x_237y,
		R.drawable.frameportrait3_black_94x_81y};

	/**
	 * Visible frame A, drawn on top of the composited photo; the order must match frameBlackIdsA
	 * and waterfallIds.
	 */
	public static final int[] frameIdsA = {
	 	R.drawable.framelandscape1_16x_12y, 
	 	R.drawable.framelandscape3_261x_94y,
		R.drawable.frameportrait3_94x_81y, 
		R.drawable.frameportrait1_73x_46y, 
		R.drawable.frameportrait2_212x_237y,
		R.drawable.frameportrait3_94x_81y};
	
	/**
	 * Mask drawables for frame B, paired by index with frameIdsB.
	 */
	public static final int[] frameBlackIdsB = {
		R.drawable.frameportrait2_black_212x_237y,
		R.drawable.framelandscape2_black_85x_76y,
		R.drawable.frameportrait1_black_73x_46y,
		R.drawable.framelandscape2_black_85x_76y,
		R.drawable.framelandscape1_black_16x_12y,
		R.drawable.framelandscape3_black_261x_94y};
	
	public static final int[] frameIdsB = {
	  	R.drawable.frameportrait2_212x_237y, 
	  	R.drawable.framelandscape2_85x_76y, 
		R.drawable.frameportrait1_73x_46y, 
		R.drawable.framelandscape2_85x_76y,
		R.drawable.framelandscape1_16x_12y, 
		R.drawable.framelandscape3_261x_94y};
	
	/**
	 * Background for each page. Both the order and the six entries must match every other table
	 * here and the case labels of the getFrameBounds methods.
	 */
	public static final int[] waterfallIds = {
			R.drawable.waterfall0,
			R.drawable.waterfall1,
			R.drawable.waterfall3,
			R.drawable.fairy_falls3,
			R.drawable.fairy_falls4,
			R.drawable.fairy_falls5
			};
	
	// per background: {{centre x, centre y, width, height}} of the frame
	static float frameBoundsA[][][] =  { 
				{{170, 305, 281, 318}},
				{{160, 140, 306, 278}},
				{{160, 120, 307, 179}},
				{{540, 515, 407, 330}},
				{{235, 253, 440, 440}},
				{{560, 171, 487, 280}},
		};
	
	static float frameBoundsB[][][] =  { 
				{{650, 128, 226, 226}},
				{{640, 266, 250, 328}},
				{{450, 290, 306, 278}},
				{{190, 921, 335, 452}},
				{{570, 1040, 415, 460}},
				{{275, 1016, 495, 435}},
		};
	
	/**
	 * The renderers read this table for frame A. It matches frameBoundsA except row 5, whose
	 * centre y is 180 instead of 171.
	 */
	static float frameBoundsC[][][] =  { 
			{{170, 305, 281, 318}},
			{{160, 140, 306, 278}},
			{{160, 120, 307, 179}},
			{{540, 515, 407, 330}},
			{{235, 253, 440, 440}},
			{{560, 180, 487, 280}},
	};

	/**
	 * The renderers read this table for frame B; its values equal those of frameBoundsB.
	 */
	static float frameBoundsD[][][] =  { 
			{{650, 128, 226, 226}},
			{{640, 266, 250, 328}},
			{{450, 290, 306, 278}},
			{{190, 921, 335, 452}},
			{{570, 1040, 415, 460}},
			{{275, 1016, 495, 435}},
	};

	
	/**
	 * Shared across screens. buildFrameItems fills it from defaultImageUris only when it is empty,
	 * and its size sets the page count. openFrameEditor reads the entry at currentIndex.
	 */
	public static ArrayList<String> imageUris = new ArrayList<String>();
	 
	public static String[] defaultImageUris = 
		{ 
			"drawable://" + R.drawable.waterfall0,
			"drawable://" + R.drawable.waterfall1,
			"drawable://" + R.drawable.waterfall3,
			"drawable://" + R.drawable.fairy_falls3,
			"drawable://" + R.drawable.fairy_falls4,
			"drawable://" + R.drawable.fairy_falls5
		};
	
	public static final int[][] photoBoundsA = { {100, 160, 100, 5},
	                              { 204, 240 ,70, 35},
	                             { 410, 250, 80, 40},
	                              { 360, 960, 80, 40},
	                              { 400, 860, 100, 40},
	                              { 386, 960, 80, 40}, 
	                               };
	public static final int[][] photoBoundsB ={  {630, 320, 65, 40},
				                        {630, 320, 65, 40},
				                {650, 150, 80, 40},
				                {250, 340, 80, 40},
								{750, 150, 80, 40},
								{380, 600, 80, 40},
	                               };
		
	
	/**
	 * {width, height} per page. Rows 0 to 2 are wider than tall, so their pages get CENTER_CROP in
	 * the adapter; rows 3 to 5 are taller.
	 */
	public static final int[][] imageSizes = {
		{800, 480}, 
		{800, 480},
		{800, 480},
		{800, 1280},
		{800, 1280},
		{800, 1280}
		};
	private static final int[][][] boundsGroups = { photoBoundsA, photoBoundsB };
	private static final int[][][] singleBoundsGroup = { photoBoundsA };
	

	/**
	 * Maps a background drawable id to its row of frameBoundsA, returning a one-row array {{centre
	 * x, centre y, width, height}}; for example fairy_falls3 gives {{540, 515, 407, 330}}. Any id
	 * not among the six backgrounds leaves result null, so callers must pass an entry of
	 * waterfallIds.
	 */
	public static float[][] getFrameBoundsA(int res){
		
		float [][]result = null;
		switch(res){
		case R.drawable.waterfall0:
			
			result = frameBoundsA[0];
			break;
		case R.drawable.waterfall1:
			
			result = frameBoundsA[1];
			break;
		case R.drawable.waterfall3:
			
			result = frameBoundsA[2];
			break;
		case R.drawable.fairy_falls3:
			
			result = frameBoundsA[3];
			break;
		case R.drawable.fairy_falls4:
			result = frameBoundsA[4];
			break;
		case R.drawable.fairy_falls5:
			result = frameBoundsA[5];
			break;
			
			}
		
		return result;
	}
	
	/**
	 * Same lookup against frameBoundsB; waterfall0 gives {{650, 128, 226, 226}}.
	 */
	public static float[][] getFrameBoundsB(int res){
		
		float [][]result = null;
		switch(res){
		case R.drawable.waterfall0:
			
			result = frameBoundsB[0];
			break;
		case R.drawable.waterfall1:
			
			result = frameBoundsB[1];
			break;
		case R.drawable.waterfall3:
			
			result = frameBoundsB[2];
			break;
		case R.drawable.fairy_falls3:
			
			result = frameBoundsB[3];
			break;
		case R.drawable.fairy_falls4:
			result = frameBoundsB[4];
			break;
		case R.drawable.fairy_falls5:
			result = frameBoundsB[5];
			break;
			
			}
		
		return result;
	}
	
	/**
	 * Same lookup against frameBoundsC, the table the renderers use for frame A.
	 */
	public static float[][] getFrameBoundsC(int res){
		
		float [][]result = null;
		switch(res){
		case R.drawable.waterfall0:
			
			result = frameBoundsC[0];
			break;
		case R.drawable.waterfall1:
			
			result = frameBoundsC[1];
			break;
		case R.drawable.waterfall3:
			
			result = frameBoundsC[2];
			break;
		case R.drawable.fairy_falls3:
			
			result = frameBoundsC[3];
			break;
		case R.drawable.fairy_falls4:
			result = frameBoundsC[4];
			break;
		case R.drawable.fairy_falls5:
			result = frameBoundsC[5];
			break;
			
			}
		
		return result;
	}
	
	/**
	 * Same lookup against frameBoundsD, the table the renderers use for frame B.
	 */
	public static float[][] getFrameBoundsD(int res){
		
		float [][]result = null;
		switch(res){
		case R.drawable.waterfall0:
			
			result = frameBoundsD[0];
			break;
		case R.drawable.waterfall1:
			
			result = frameBoundsD[1];
			break;
		case R.drawable.waterfall3:
			
			result = frameBoundsD[2];
			break;
		case R.drawable.fairy_falls3:
			
			result = frameBoundsD[3];
			break;
		case R.drawable.fairy_falls4:
			result = frameBoundsD[4];
			break;
		case R.drawable.fairy_falls5:
			result = frameBoundsD[5];
			break;
			
			}
		
		return result;
	}
	
}
