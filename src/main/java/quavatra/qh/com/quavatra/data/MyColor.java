/*
 * Mutable color setting for a light: a packed color int, RGB and white channel values, white bytes
 * and a progress value defaulting to 100. It also has a helper that puts an icon on an EditText.
 */
package quavatra.qh.com.quavatra.data;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.EditText;

public class MyColor {

	public int color;
	
	public Boolean flag;
	
	public int r = 0;
	
	public int g = 0;
	
	public int b = 0;	
	
	public int ww = 0;	
	
	public int cw = 0;	

	public byte warmWhite;
	
	public byte coldwhite;
	
	public int progress = 100;
	
	public MyColor(int color,byte warmWhite,byte colwhite,int progress){
		this.color = color;
		this.warmWhite = warmWhite;
		this.coldwhite = colwhite;
		this.progress = progress;
	}
	
	public MyColor(){
		this.progress = 100;
	}
	
	public MyColor(Boolean flag){
		this.flag = flag;
	}
		
	/**
	 * Loads the icon from im_index and sizes it to the given drawable's minimum size, since
	 * setCompoundDrawables draws nothing without bounds. The icon is placed at the field's right
	 * end.
	 */
	public void drawableImage(EditText editText,Drawable drawable,Context context,int im_index){
		Drawable mDrawable = context.getResources().getDrawable(im_index);
		mDrawable.setBounds(0, 0, drawable.getMinimumWidth(),
				drawable.getMinimumHeight());
		editText.setCompoundDrawables(null, null, mDrawable, null);
	}
}
