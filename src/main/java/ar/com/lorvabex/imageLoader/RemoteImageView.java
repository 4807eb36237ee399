/*
 * ImageView that shows its stub resource at once, tags itself with the requested url and passes
 * the url to ImageLoader. Downloading is allowed unless the "downloadImages" preference is off and
 * the device is not on Wi-Fi. The requested size comes from positive layout-param dimensions, else
 * 64x64.
 */
package ar.com.lorvabex.imageLoader;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.widget.ImageView;

import ar.com.lorvabex.xbox.pro.network.NetworkUtilities;
import ar.com.lorvabex.xbox.pro.util.Utilities;

public class RemoteImageView extends ImageView {
  
  protected boolean hasWiFi = false;
  protected boolean Download3G = true; 
  /**
   * Starts at -1 and is set to 1 by every loadImage before use, so sizes equal the layout params
   * in pixels.
   */
  private static float Multiplier = -1; 
  private int noImage;  
  protected String url;
    
     
  private void setMultiplier() {
	  Multiplier = 1;
  }
  
  public RemoteImageView(Context context) {
      super(context);        
  }

  public RemoteImageView(Context context, AttributeSet attrs) {
      super(context, attrs);
  }

  public RemoteImageView(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
  }
  
  public void loadImage(String image, int iResourceImage) {
	  loadImage(image, iResourceImage, null);  
  }
  
  public void loadImage(String image, int iResourceImage, String sFileName) {
	  setMultiplier();   
	  
	  String sPath = Utilities.getPathImages();
	  
	  noImage = iResourceImage;          
	  showStubImage();
	  
	  if (image != null) {		  
	      // The loader threads compare this tag with the url before showing a result, so a reused
	      // view ignores stale downloads.
	      setTag(image);
	      
	      // These locals shadow the hasWiFi and Download3G fields, which are left unchanged.
	      boolean hasWiFi = false;
	      
	      try { 
	    	  // Any failure here counts as no Wi-Fi.
	    	  hasWiFi = NetworkUtilities.onWifi(); 
	      }
	      catch (Exception ex) {}
	      
	      boolean Download3G = Utilities.getPreferenceBoolean("downloadImages", true);
	      
	      boolean DownloadFile = true;
	      
	      if ((!Download3G) && !hasWiFi) {
	    	  DownloadFile = false;
	      }
	      
	      PointF iSize = new PointF(64,64);
	      
	      try
	      {
	    	  // Size is taken from the layout params when they give one (match_parent and
	    	  // wrap_content are negative, and keep 64x64)
	    	  if (getLayoutParams().width > 0 && getLayoutParams().height > 0)
	    		  iSize = new PointF(getLayoutParams().width * Multiplier, getLayoutParams().height * Multiplier);
	      }
	      catch (Exception ex) {
	    	  ex.printStackTrace();
	      }
	      
	      ImageLoader.get().displayImage(image, this, sPath, sFileName, iSize, DownloadFile);
	  }	    
  }
   
  public void notImageAvailable(int stubId) {
        
      noImage = stubId;
      
      showStubImage();    
  }
  
  public void showStubImage() {
      setImageResource(noImage);
  }
    
}
