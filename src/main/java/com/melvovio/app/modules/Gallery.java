/*
 * Shows a swipeable set of images passed in the launching Intent as a comma-separated "urls"
 * extra, opening at the "index" extra. onCreate parses the extras into fields that the inner
 * PhotoPagerAdapter reads when it builds each page. Each page loads its image either by decoding a
 * local file with EXIF rotation or through ImageLoader, and can show a caption and a share button.
 * A share tap stores the page in currentIndex, and loadCurrentImage either asks for storage
 * permission or hands the image to ImageSharer. onRequestPermissionsResult retries the share once
 * both permissions are granted.
 */
package com.melvovio.app.modules;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.EventSession;
import com.melvovio.app.utils.FeatureFlags;
import com.melvovio.app.utils.ImageLoader;
import com.melvovio.app.utils.Logger;
import com.melvovio.app.utils.PermissionUtils;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.UiHelper;
import com.melvovio.app300000914.R;
import localization.Localizer;
import sharing.ImageSharer;
import tracking.Tracker;

import java.io.File;

public class Gallery extends TCActivity {

    /**
     * Null when the "urls" extra is missing; otherwise it can still be empty, because "," splits
     * to zero entries.
     */
    private String[] urls;
    /**
     * Captions matched to urls by index. It starts empty, so pages past its length show no
     * caption.
     */
    private String[] messages;
	private String moduleTypeId;
	/**
	 * Page whose share button was last tapped; it is read again after the permission dialog and in
	 * onActivityResult.
	 */
	private int currentIndex;
	/**
	 * The same instance is handed to every ImageSharer this activity creates and is released in
	 * onDestroy.
	 */
	private Tracker tracker = new Tracker();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        
        setContentView(R.layout.gallery);
        super.onCreate(savedInstanceState);

        
        findViewById(R.id.title).setVisibility(View.GONE);
        
        this.messages = new String[]{};
        
        ViewPager vp = (ViewPager) findViewById(R.id.ga);

        try {
        	// A missing extra makes split throw on null; the empty catch leaves this.urls null, so
        	// no adapter is set below.
        	String urls= getIntent().getStringExtra("urls");
        	this.urls = urls.split(",");
        } catch (Exception e) {
		}
        
        int position = getIntent().getIntExtra("index", 0);
        
        // Captions are separated by ";;", so one caption can contain commas or single semicolons.
        if(getIntent().hasExtra("messages"))
            this.messages = getIntent().getStringExtra("messages").split(";;");
        if(getIntent().hasExtra("moduleTypeId")) {
            moduleTypeId = getIntent().getStringExtra("moduleTypeId");
        }
        
        if (urls != null) { 
        	if(this.urls.length > 0){
	            PhotoPagerAdapter adapter = new PhotoPagerAdapter();
	            vp.setAdapter(adapter);
	            // Clamps an out-of-range start index to the last page: index 7 with 5 urls opens
	            // page 4.
	            vp.setCurrentItem(this.urls.length <= position ? this.urls.length - 1 : position);
        	} else {
        		// Reached when the extra held only separators, for example "," which splits to
        		// zero entries.
        		vp.setVisibility(View.GONE);
        	}
        }
        
        WindowManager w = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        if (w != null) {
        	// Only the 90-degree rotation switches to fullscreen; 0, 180 and 270 keep the window
        	// as it is.
        	if (w.getDefaultDisplay().getOrientation() == Surface.ROTATION_90) {
		        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
		}
        
        // Without the "showClose" extra the close button keeps whatever visibility the layout
        // gives it.
        if(getIntent().getBooleanExtra("showClose", false)) {
        	findViewById(R.id.close).setVisibility(View.VISIBLE);
        	findViewById(R.id.close).setContentDescription(Localizer.getString("general_alert_button_close"));
        	findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					finish();
				}
			});
        }
        

    }

    @Override
    protected void onDestroy() {
	    super.onDestroy();
	    tracker.release();
    }

    /**
     * Builds one cell per url on demand and reads the activity's urls, messages and moduleTypeId
     * fields directly, so they must be set before setAdapter.
     */
    public class PhotoPagerAdapter extends PagerAdapter {

        LayoutInflater inflater;

        PhotoPagerAdapter(){
            inflater = getLayoutInflater();
        }
        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the cell view itself as the page key, so an identity
            // comparison is enough.
            return view == ((View) object);
        }

        @Override
        public int getCount() {
            return urls.length;
        }
        
        /**
         * Decodes in two passes: the first reads only the dimensions, and the second decodes with
         * a sample size. Because width is fixed at 1, the test is just sourceWidth > reqWidth. For
         * example, a 4000-pixel-wide file with reqWidth 540 gives round(7.41) = 7, and files no
         * wider than reqWidth decode at full size. RGB_565 uses two bytes per pixel and drops
         * alpha.
         */
        public Bitmap decodeSampledBitmap(String pathName, int reqWidth) {
            // First decode with inJustDecodeBounds=true to check dimensions
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // With inJustDecodeBounds set, no bitmap is returned; only options.outWidth and
            // outHeight are filled.
            BitmapFactory.decodeFile(pathName, options);

            // Calculate inSampleSize
            final int sourceWidth = options.outWidth;
            final int width = 1;
            int inSampleSize = 1;

            // Decode bitmap with inSampleSize set
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            if (sourceWidth / width > reqWidth) {
                    inSampleSize = Math.round((float) sourceWidth / (float) reqWidth);
            }

            options.inSampleSize = inSampleSize;

            // Must be cleared, or the second decode would also return only the bounds.
            options.inJustDecodeBounds = false;
            
            return BitmapFactory.decodeFile(pathName, options);
        }


        @Override
        public Object instantiateItem(ViewGroup view, final int position) {
        	
            // Inflated without a parent; the cell is attached to the pager further down.
            final View v = inflater.inflate(R.layout.gallery_cell, null);
            // The image work is posted so it runs later on the UI thread, after this method has
            // added the cell, and page creation does not wait on decoding.
            v.findViewById(R.id.icon).post(new Runnable() {
				
				@Override
				public void run() {
		            final ImageView icon = (ImageView)v.findViewById(R.id.icon);
		            // With Logger.debugMode set, local files decode at half the screen width, and
		            // remote images load through loadBitmap at half the screen size, with the
		            // spinner hidden in the callback.
		            if(Logger.debugMode)
		            	if(getIntent().getBooleanExtra("local", false)){
		            		int width = getWindowManager().getDefaultDisplay().getWidth();
		            		Bitmap bitmap = decodeSampledBitmap(urls[position],  (int)((double)width/2));
		            		try {
		            			// Rotation is applied by redrawing through a rotated matrix. Any
		            			// other orientation tag, including the ORIENTATION_NORMAL default,
		            			// leaves the bitmap as decoded. If reading EXIF or rotating
		            			// throws, the error is printed and the unrotated bitmap is still
		            			// set.
		            			ExifInterface exif = new ExifInterface(urls[position]);
		            			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
		            			Matrix matrix = new Matrix();
		            			if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
		            			    matrix.postRotate(180);
		            			    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
		            			                                    matrix, true);
		            			} else if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
		            			    matrix.postRotate(90);
		            			    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
		            			                                    matrix, true);
		            			} else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
		            			    matrix.postRotate(270);
		            			    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
		            			                                    matrix, true);
		            			}
							} catch (Exception e) {
								e.printStackTrace();
							}
		            		((ImageView)v.findViewById(R.id.icon)).setImageBitmap(bitmap);    
            	        } else {
            	            int height = getWindowManager().getDefaultDisplay().getHeight();
            	            int width = getWindowManager().getDefaultDisplay().getWidth();
            	            ImageLoader.loadBitmap(urls[position], height/2, width/2, new ImageLoader.LoadCallback() {
            	                @Override
            	                public void onBitmapLoaded(Bitmap output) {
            	                    ImageView icon = (ImageView)v.findViewById(R.id.icon);
            	                    View spinner = v.findViewById(R.id.spinner);
            	                    icon.setImageBitmap(output);
            	                    spinner.setVisibility(View.GONE);
            	                }
            	            });
            	        }
		            else
		            	if(getIntent().getBooleanExtra("local", false)){
		            		int width = getWindowManager().getDefaultDisplay().getWidth();
		            		Bitmap bitmap = decodeSampledBitmap(urls[position],  width);
		            		try {
		            			// Same EXIF handling as the debug branch; only the decode width
		            			// differs.
		            			ExifInterface exif = new ExifInterface(urls[position]);
		            			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
		            			Matrix matrix = new Matrix();
		            			if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
		            			    matrix.postRotate(180);
		            			    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
		            			                                    matrix, true);
		            			} else if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
		            			    matrix.postRotate(90);
		            			    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
		            			                                    matrix, true);
		            			} else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
		            			    matrix.postRotate(270);
		            			    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
		            			                                    matrix, true);
		            			}
							} catch (Exception e) {
								e.printStackTrace();
							}
		            		((ImageView)v.findViewById(R.id.icon)).setImageBitmap(bitmap);    
            	        } else {
            	            ImageLoader.load(icon, urls[position], R.drawable.form_picture);
            	        }
				}
			});
            
            TextView tv = (TextView)v.findViewById(R.id.message);
            UiHelper.applyLatoFont(tv);
            
            // Pages past the end of messages get no caption, and their menu keeps its layout
            // visibility. Web, email and phone links in a caption become clickable.
            if(messages.length > position){
                tv.setText(messages[position]);
                v.findViewById(R.id.menu).setVisibility(View.VISIBLE);
            	Linkify.addLinks(tv, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
            	tv.setLinkTextColor(Color.BLUE);
            }
            
            if(getIntent().getBooleanExtra("share", false)) {
            	// An empty moduleTypeId always shows the share button; otherwise the feature flag
            	// for this module and the current event decides. The menu is shown whenever
            	// sharing was requested, even when the button stays hidden.
            	if(StringUtils.isEmpty(moduleTypeId) || FeatureFlags.isEnabled(moduleTypeId, EventSession.getInstance().getEventId())){
				    v.findViewById(R.id.share).setVisibility(View.VISIBLE);
				    v.findViewById(R.id.share).setContentDescription(Localizer.getString("place_action_share"));
            		v.findViewById(R.id.share).setOnClickListener(new View.OnClickListener() {
            			
            			@Override
            			public void onClick(View v) {
							// Stored in a field because the share can resume later from
							// onRequestPermissionsResult, which has only currentIndex to go on.
							currentIndex = position;
							loadCurrentImage();
            			}
            		});
            	}
            	v.findViewById(R.id.menu).setVisibility(View.VISIBLE);
            }
            
            view.addView(v);

            return v;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        @Override
        public Parcelable saveState() {
            // No pager state is saved, so restoreState has nothing to read.
            return null;
        }

        @Override
        public void startUpdate(View view) {
        }

        @Override
        public void finishUpdate(View view) {
        }
    }

	/**
	 * Shares urls[currentIndex]. If storage permission is still needed, it requests permission
	 * with code 778 and returns; onRequestPermissionsResult calls back here once the permission is
	 * granted. A caption is attached only when messages has an entry at currentIndex.
	 */
	private void loadCurrentImage() {
		if(PermissionUtils.needsStoragePermission(getApplicationContext())){
			PermissionUtils.requestPermission(this, 778);
		} else {
			String message_share = null;
			if (messages.length > 0) {
				if (currentIndex < messages.length) {
					message_share = messages[currentIndex];
				}
			}

			ImageSharer sharer = new ImageSharer();
			sharer.share(this, urls[currentIndex], message_share, tracker);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// For request 454, renames the file named after the url's last path segment, in the cached
		// file's directory, to the path ImageLoader gives for that url. For example, a url ending
		// in /pics/a.jpg renames a.jpg in the cache directory to the cached file's path.
		if (requestCode == 454) {
			String filePath = ImageLoader.getCachePath(urls[currentIndex]);
			File file = new File(filePath);
			int last = urls[currentIndex].lastIndexOf('/');
			String name = urls[currentIndex].substring(last+1);
			File namedFile = new File(file.getAbsolutePath().substring(0,file.getAbsolutePath().lastIndexOf(File.separator)), name);
			namedFile.renameTo(file);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Retries only when exactly two results come back and both are granted; a denial leaves
		// the share undone without any message.
		if (requestCode == 778 &&
				grantResults.length == 2 &&
				grantResults[0] == PackageManager.PERMISSION_GRANTED &&
				grantResults[1] == PackageManager.PERMISSION_GRANTED) {
			loadCurrentImage();
		}
	}
}
