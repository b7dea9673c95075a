/*
 * Static helpers that build and theme a screen's views from app data. Rows are added as Cell,
 * Separator and checkbox views, mostly into a LinearLayout with id container, and are coloured
 * from Localizer theme keys. Metadata rows come from DataStore queries. Each row's type picks an
 * icon, a click action and an analytics event, and the text and tinted icon go into a highlighted
 * or plain cell. Toolbar setup either shows a text title or loads a logo off the main thread and
 * draws it onto a generated background for the action bar. Font helpers share typefaces cached in
 * the nested Typefaces holder.
 */
package com.melvovio.app.utils;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.net.Uri;
import android.os.Build;
import android.text.Spanned;
import android.text.util.Linkify;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.TCActivity;
import com.melvovio.app.modules.Gallery;
import com.melvovio.app.modules.launcher.BaseLauncher;
import com.melvovio.app.views.Cell;
import com.melvovio.app.views.CheckboxCell;
import com.melvovio.app.views.ColouredToolbar;
import com.melvovio.app.views.Separator;
import com.melvovio.app300000914.R;

import java.security.MessageDigest;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import config.BackgroundFactory;
import localization.Localizer;
import database.DataStore;
import session.SessionManager;
import sync.UpdateManager;

/**
 * Every member is static, and the only shared state is the font cache in Typefaces.
 */
public class UiHelper {


	/**
	 * Uses a fixed spacer of 10. With an empty or null title this takes the fixed-aspect logo
	 * layout in buildNavBarImage, because only a spacer above 10 selects the height-fitted one.
	 */
	public static void setupToolbar(TCActivity activity, String title, boolean show){
		applyToolbar(activity,title,show,10);
	}

	/**
	 * The toolbar extra defaults to true when it is absent or there is no intent. The title is
	 * always null, so applyToolbar takes the event, app or logo path, and show only takes effect
	 * once a logo has loaded.
	 */
	public static void setupToolbarFromIntent(final TCActivity activity, final int spacer){
		Intent intent = activity.getIntent();
		boolean show = true;
		if(intent != null){
			show = intent.getBooleanExtra(BaseFragment.EXTRA_TOOLBAR,true);
		}
		applyToolbar(activity,null,show,spacer);
	}

	/**
	 * The cell is built even when text is null, but it is only attached in that case if text is
	 * set, so callers may get back a detached cell.
	 */
	public static Cell addCell(final ViewGroup containerLayout, String text, View.OnClickListener listener, Drawable bg) {
		Cell cell = new Cell(containerLayout.getContext(), text, bg);

		if(text != null) {
			cell.setOnClickListener(listener);
			if(listener != null) cell.setClickable(true);
			containerLayout.addView(cell);
		}
		return cell;
	}

	/**
	 * Assumes v holds a LinearLayout with id container; any other view type there makes the cast
	 * throw.
	 */
	public static void addSeparator(String text, View v){ 
		LinearLayout container = (LinearLayout)v.findViewById(R.id.container);
		Separator sep = new Separator(v.getContext(), text);
		container.addView(sep);
	}

	/**
	 * Same as addCell, except that the container is looked up inside v and the line count is
	 * capped.
	 */
	public static Cell addCellWithLines(final View v, String text, View.OnClickListener listener, int maxLines, Drawable bg) {
		Cell cell = new Cell(v.getContext(), text, bg);

		if(text != null) {
			cell.setOnClickListener(listener);
			if(listener != null) cell.setClickable(true);

			cell.setMaxLines(maxLines);
			LinearLayout container = (LinearLayout)v.findViewById(R.id.container);
			container.addView(cell);
		}
		return cell;
	}

	/**
	 * Uses the system display metrics, so no Context is needed, and the result is truncated. For
	 * example, 10 dp at density 2.75 gives 27 px.
	 */
	public static int dpToPx(int dp) {
		DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
		return (int) (dp * displayMetrics.density);
	}

	/**
	 * The four-argument Cell constructor and the light separator colour with bold text set this
	 * row apart from plain cells.
	 */
	public static Cell addHighlightedCell(View v, String text, View.OnClickListener listener, Drawable bg) {
		Cell cell = new Cell(v.getContext(), text, bg, true);

		if(text != null) {
			cell.findViewById(R.id.sep).setBackgroundColor(Color.parseColor("#f4f6f8"));
			cell.textView.setTypeface(null, Typeface.BOLD);

			cell.setOnClickListener(listener);
			if(listener != null) cell.setClickable(true);

			LinearLayout container = (LinearLayout)v.findViewById(R.id.container);
			container.addView(cell);

		}
		return cell;
	}

	/**
	 * The theme text colour is applied before the null check, so even a view that is about to be
	 * hidden is recoloured. Any exception, such as a missing view, is swallowed and leaves the
	 * screen unchanged.
	 */
	public static void setTextOrHide(int tvId, String text, View v) {
		try {
			TextView tv = (TextView) v.findViewById(tvId);
			tv.setTextColor(Localizer.getColor("textcolor"));
			if(text != null) {
				tv.setText(text);
			} else {
				tv.setVisibility(View.GONE);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * When the navbar colour is white, the icon is tinted with navigationColor so it stays visible
	 * on the white oval. Otherwise the icon is tinted white.
	 */
	public static void setupTidyUpButton(Fragment fragment, int imageviewId, int imageResId, String contentDescription, View.OnClickListener listener) {
		if (fragment == null || fragment.getView() == null) {
			Log.d("UI", "Failed to show tidy up button : View is null");
			return;
		}

		ImageView imageView = (ImageView) fragment.getView().findViewById(imageviewId);
		ShapeDrawable shape = new ShapeDrawable(new OvalShape());
		shape.getPaint().setColor(Localizer.getColor("navbarColor"));

		if (Localizer.getColor("navbarColor") == Color.WHITE) {
			imageView.setImageDrawable(getTintedDrawable(fragment.getActivity(), imageResId, Localizer.getColor("navigationColor")));
		} else {
			imageView.setImageDrawable(getTintedDrawable(fragment.getActivity(), imageResId, Color.WHITE));
		}
		imageView.setBackgroundDrawable(shape);
		imageView.setContentDescription(contentDescription);
		imageView.setOnClickListener(listener);
		if (listener != null) {
			imageView.setClickable(true);
		}
	}

	/**
	 * Three outcomes are possible. A non-empty text sets a text title on a generated background.
	 * An empty text without a logo URI sets a name looked up in the data. An empty text with a
	 * logo URI loads the image asynchronously and composites it.
	 */
	private static void applyToolbar(TCActivity activity, String text, boolean show, int spacer){
		ActionBar bar = activity.getSupportActionBar();
		if(bar == null){
			return;
		}
		// Colour background first, so the bar is themed even while the logo is still loading or if
		// it never loads.
		bar.setBackgroundDrawable(new ColorDrawable(Localizer.getColor("navbarColor")));
		if(StringUtils.isEmpty(text)){
			String imageuri = Localizer.getString("navbarTitleImage");
			if(StringUtils.isEmpty(imageuri)) {
				String title = null;

				// The title comes from the current event's name first, then the app record's name,
				// and finally the app_name string resource.
				String eventid = EventSession.getInstance().getEventId();
				if(eventid != null) {
					FeedItem fi = DataStore.findItem("events", "id", eventid);
					if(fi.has("name")) {
						title = fi.getString("name");
					}
				}

				if(title == null) {
					FeedItem fi = DataStore.findItem("app", "id", Logger.appId);
					if(fi.has("name")) {
						title = fi.getString("name");
					}
				}
				if(title == null) {
					title = activity.getResources().getString(R.string.app_name);
				}

				bar.setTitle(title);

			}else {
				// Launcher activities do not register the logo resize listener. Every other
				// activity casts its toolbar to ColouredToolbar, which must hold for them.
				if (!(activity instanceof BaseLauncher)) {
					((ColouredToolbar) activity.getToolbar()).setNavBarLogoResizeListener(activity);
				}

				// Load the logo in the background and draw it into the action bar on the main thread
				io.reactivex.Single.fromCallable(() -> ImageLoader.loadDrawable(imageuri))
					.subscribeOn(io.reactivex.schedulers.Schedulers.io())
					.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
					.subscribe(new io.reactivex.SingleObserver<Drawable>() {

							// Load failures are ignored, and the bar keeps its colour background.
							@Override
							public void onError(Throwable e) {
							}

							@Override
							public void onSubscribe(io.reactivex.disposables.Disposable e) {
								activity.getErrorHandler().add(e);
							}

							@Override
							public void onSuccess(Drawable d) {
								// A null image leaves the bar as it is. buildNavBarImage also
								// rejects non-bitmap results, because it casts them to
								// BitmapDrawable.
								if(d != null) {
									buildNavBarImage(activity, spacer, d, show);
								}
							}
					});
			}
		} else {
			// The text path replaces the colour background set above with the generated bitmap. It
			// also sets the activity title so both stay in sync.
			bar.setBackgroundDrawable(new BitmapDrawable(activity.getResources(), new BackgroundFactory().create(activity)));
			bar.setDisplayShowTitleEnabled(true);
			bar.setTitle(text);
			bar.setDisplayHomeAsUpEnabled(show);
			activity.setTitle(text);
		}
	}

	/**
	 * Relies on Typefaces.boldFont and regularFont being loaded by applyFontsRecursive first. The
	 * bold test is an identity check against DEFAULT_BOLD. The italic test matches ITALIC exactly,
	 * so a bold-italic face falls through to the regular font. The italic font is read from assets
	 * on every call and is not cached.
	 */
	public static void applyLatoFont(TextView v) {
		if(v == null) {
			return;
		}

		Typeface tf = v.getTypeface();

		if(tf != null && tf == Typeface.DEFAULT_BOLD) {
			v.setTypeface(Typefaces.boldFont);
		}
		else if(tf != null && tf.getStyle() == Typeface.ITALIC) {
			Typeface latoItalic = Typeface.createFromAsset(v.getRootView().getContext().getAssets(), "Lato-Italic.ttf");
			v.setTypeface(latoItalic);
		}
		else {
			v.setTypeface(Typefaces.regularFont);
		}
	}

	/**
	 * Loads the three fonts lazily on the first call and reuses them afterwards. regularFont
	 * starts as Typeface.DEFAULT, so that value also counts as not loaded yet.
	 */
	public static void applyFontsRecursive(ViewGroup viewGroup) {

		if(Typefaces.lightFont == null) {
			Typefaces.lightFont = Typeface.createFromAsset(viewGroup.getContext().getAssets(), "Lato-Light.otf");
		}

		if(Typefaces.boldFont == null) {
			Typefaces.boldFont = Typeface.createFromAsset(viewGroup.getContext().getAssets(), "Lato-Bold.otf");
		}

		if(Typefaces.regularFont == null || Typefaces.regularFont == Typeface.DEFAULT) {
			Typefaces.regularFont = Typeface.createFromAsset(viewGroup.getContext().getAssets(), "Lato-regular.otf");
		}


		int childCount = viewGroup.getChildCount();

		for (int i = 0; i < childCount; i++) {

			View child = viewGroup.getChildAt(i);

			// Buttons and other TextView subclasses match here and get a font. ViewGroups are
			// walked recursively, and other views are ignored.
			if (child instanceof TextView) {
				applyLatoFont((TextView) child);

			} else if (child instanceof ViewGroup) {
				applyFontsRecursive((ViewGroup) child);
			}

		}
	}

	/**
	 * A missing view throws inside the try and is silently ignored.
	 */
	public static void showView(int viewId, View v) {
		try {
			v.findViewById(viewId).setVisibility(View.VISIBLE);
		} catch (Exception e) {
		}
	}

	/**
	 * The click handler joins the image URLs with a trailing comma, so two images give "a,b,", and
	 * passes that string to Gallery under the "urls" extra. No cell is added when there are no
	 * images.
	 */
	public static void addSponsorImages(final Fragment fragment, String type, String parentId, View v) {

		final List<FeedItem> images = DataStore.queryList("SELECT value FROM metavalues " + "WHERE type == 'image' AND  parentType == '" + escapeSql(type) + "' AND parentId == '" + escapeSql(parentId) + "'");

		// The images list is captured by the listener, so the URLs are fixed when the cell is
		// built and are not reread on click.
		if (images.size() > 0) {
			addClickableCell(v, Localizer.getString("sponsor_action_images"), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String urls = "";
					for (FeedItem f : images) {
						urls += f.getString("value") + ",";
					}
					Intent intent = new Intent(fragment.getActivity(), Gallery.class);
					intent.putExtra("urls", urls);
					fragment.getActivity().startActivity(intent);
				}
			}, getTintedDrawable(fragment.getActivity(), R.drawable.icon_images, Localizer.getColor("actionImageOverlayColor")));
		}

	}

	public static void hideLoadingBar(Activity activity) {
		if (activity != null) {
			View v = activity.findViewById(R.id.loading_bar);
			if (v != null) {
				v.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Changes the given drawable in place and returns the same instance. It must be a
	 * BitmapDrawable, or the cast throws. MULTIPLY scales each channel, so white pixels take the
	 * tint colour and black stays black.
	 */
	public static Drawable tintDrawable(Drawable drawable, int color) {

		if (drawable == null) {
			return null;
		}

		Bitmap bitmap;
		bitmap = ((BitmapDrawable) drawable).getBitmap();
		if (bitmap == null) {
			return null;
		}

		drawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
		drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
		return drawable;
	}

	/**
	 * Walks the metadata rows of one parent and appends one row per entry. Headers become
	 * separators, and entries whose final text is empty are skipped.
	 */
	public static void addMetaCells(final Fragment fragment, final String type, final String parentId, String entityType, View v, boolean highlight_cells) {

		int drawable;
		boolean sendToAddressField;
		View.OnClickListener onClickListener;
		Spanned spanned;

		// The +0 makes the sort key numeric, so "10" sorts above "9" under DESC instead of being
		// compared as text.
		final List<FeedItem> results = DataStore.findAll(type, parentId, entityType, "sortorder +0 DESC");

		for (final FeedItem item : results) {

			switch (item.getString("type")) {

				case "header":
					addSeparator(item.getString("value"), v);
					continue; // Skip creating a cell.
				case "phone":
					// sendToAddressField later becomes the cell's maxLines argument: 1 when true
					// and 0 when false.
					sendToAddressField = false;
					drawable = R.drawable.icon_tel;
					spanned = null;
					onClickListener = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// BaseFragment hosts go through callPhone, which receives the
							// fragment. Other fragments get a plain dial.
							if (fragment instanceof BaseFragment) {
								BrowserUtils.callPhone(fragment.getActivity(), item.getString("value"), (BaseFragment) fragment);
							} else {
								BrowserUtils.dial(fragment.getActivity(), item.getString("value"));
							}
							Analytics.instance.trackEvent("call", type, parentId, item.getString("value"));
						}
					};
					break;
				case "email":
					sendToAddressField = true;
					drawable = R.drawable.icon_email;
					spanned = null;
					onClickListener = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							BrowserUtils.sendMail(fragment.getActivity(), item.getString("value"));
							Analytics.instance.trackEvent("mail", type, parentId, item.getString("value"));
						}
					};
					break;
				case "fax":
					sendToAddressField = false;
					drawable = R.drawable.icon_fax;
					spanned = null;
					onClickListener = null;
					break;
				case "url":
					// The match is a case-sensitive suffix test with no dot required, so both
					// "file.pdf" and "…/getpdf" count as documents.
					if (item.getString("value").endsWith("pdf")) {
						drawable = R.drawable.icon_attachment;
						sendToAddressField = true;
						spanned = item.getSpanned("name");
						onClickListener = new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								String uri = item.getString("value");
								if (StringUtils.isEmpty(uri)) {
									return;
								}
								if(fragment instanceof BaseFragment){
									BaseFragment baseFragment = (BaseFragment)fragment;
									// Without storage permission, the URI is queued on the
									// fragment under request code 80 and permission is requested
									// with that same code. Nothing is opened on this click.
									if(!PermissionUtils.hasStoragePermission(baseFragment.getActivity())){
										BaseFragment.PendingItem item = new BaseFragment.PendingItem(80,uri);
										baseFragment.pendingItems.add(item);
										PermissionUtils.requestPermission(baseFragment.getActivity(),80);
									}else{
										BrowserUtils.openDocument(baseFragment.getActivity(), uri);
									}
								} else {
									BrowserUtils.openUrl(fragment, uri, "");
								}
								Analytics.instance.trackEvent("website", type, parentId, item.getString("value"));
							}
						};
					} else {
						spanned = item.getSpanned("name");
						sendToAddressField = true;
						drawable = R.drawable.icon_website;
						onClickListener = new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								BrowserUtils.openUrl(fragment, item.getString("value"), "");
								Analytics.instance.trackEvent("website", type, parentId, item.getString("value"));
							}
						};
					}
					break;
				case "pdf":
					spanned = item.getSpanned("name");
					sendToAddressField = false;
					drawable = R.drawable.docu_pdf;
					onClickListener = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							String uri = item.getString("value");
							if (StringUtils.isEmpty(uri)) {
								return;
							}
							if(fragment instanceof BaseFragment){
								BaseFragment baseFragment = (BaseFragment)fragment;
								if(!PermissionUtils.hasStoragePermission(baseFragment.getActivity())){
									BaseFragment.PendingItem pendingItem = new BaseFragment.PendingItem(80,uri);
									baseFragment.pendingItems.add(pendingItem);
									PermissionUtils.requestPermission(baseFragment.getActivity(),80);
								}else{
									BrowserUtils.openDocument(baseFragment.getActivity(), uri);
								}
							} else {
								BrowserUtils.openUrl(fragment, uri, "");
							}
							Analytics.instance.trackEvent("opendocument", type, parentId, item.getString("value"));
						}
					};
					break;
				// Text rows show the value with no icon. drawable 0 makes both lookups in
				// getTintedDrawable throw, so the icon becomes null.
				case "text":
					spanned = item.getSpanned("value");
					sendToAddressField = false;
					drawable = 0;
					onClickListener = null;
					break;
				case "location":
					drawable = R.drawable.icon_navigate_white;
					spanned = item.getSpanned("name");
					sendToAddressField = false;
					onClickListener = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							CredentialManager.ShareTrackerPrefs.setLinkClicked(fragment.getContext(), Boolean.TRUE);
							// geo:0,0 with a q parameter asks a maps app to search for the value
							// as an address.
							Uri gmmIntentUri = Uri.parse("geo:0,0?q=" + item.getString("value"));
							Intent intent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
							fragment.getActivity().startActivity(intent);
							Analytics.instance.trackEvent("address", type, parentId, item.getString("value"));
						}
					};
					break;
				case "map":
					drawable = 0;
					spanned = null;
					sendToAddressField = false;
					onClickListener = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							CredentialManager.ShareTrackerPrefs.setLinkClicked(fragment.getContext(), Boolean.TRUE);
							// The value is used as both the coordinates and the query. For
							// example, "52.1,4.3" gives "geo:52.1,4.3?q=52.1,4.3".
							String uri = "geo:" + item.getString("value") + "?q=" + item.getString("value");
							Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
							fragment.getActivity().startActivity(intent);
							Analytics.instance.trackEvent("address", type, parentId, item.getString("value"));
						}
					};
					break;
				default:
					spanned = null;
					sendToAddressField = false;
					drawable = 0;
					onClickListener = null;
					break;
			}

			// Types that set no label fall back to the raw value, so a phone row shows its number.
			if(spanned == null){
				spanned = item.getSpannedOr("value", "");
			}
			// Rows whose text ends up empty produce no cell at all.
			if (spanned == null || spanned.toString().equals("")) {
				continue;
			}

			Cell cell = highlight_cells
					? addHighlightedSpannedCell(v, spanned, onClickListener, sendToAddressField?1:0, getTintedDrawable(fragment.getActivity(), drawable, Localizer.getColor("actionImageOverlayColor")))
					: addSpannedCellNoHighlight(v, spanned, onClickListener, sendToAddressField?1:0, getTintedDrawable(fragment.getActivity(), drawable, Localizer.getColor("actionImageOverlayColor")));

			// Replaces whatever background the cell builder set with a white selector that has a
			// pressed highlight.
			cell.setBackgroundDrawable(getDefaultCellBackground());
		}
	}

	/**
	 * With v null, the views are looked up on the activity instead. All three views must exist,
	 * because nothing here checks for null.
	 */
	public static void styleSplashLoading(Activity activity, View v) {
		int color = Localizer.getColor("navigationColor");
		ProgressBar progressBar;
		View loadingBar;
		TextView loadingText;

		if(v == null) {
			progressBar = (ProgressBar)activity.findViewById(R.id.splashloadingprogress);
			loadingBar = activity.findViewById(R.id.loading_bar);
			loadingText = (TextView) activity.findViewById(R.id.splashloading);
		} else {
			progressBar = (ProgressBar)v.findViewById(R.id.splashloadingprogress);
			loadingBar = v.findViewById(R.id.loading_bar);
			loadingText = (TextView) v.findViewById(R.id.splashloading);
		}

		progressBar.getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);

		loadingBar.setBackgroundColor(Localizer.getColor("navbarColor"));
		loadingText.setTextColor(color);
	}

	/**
	 * The initial checked state is true only when the stored value is exactly "1", and a missing
	 * value counts as "0".
	 */
	public static void addCheckboxCell(ViewGroup vg, final FeedItem item, final String eventId){
		CheckboxCell cb = new CheckboxCell(vg.getContext(), item.getString("name"), new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
				// Each toggle saves locally and also submits the change as a one-element JSON
				// array. If a put throws, meta_value is not appended and the array is submitted
				// empty.
				JSONArray data = new JSONArray();
				JSONObject meta_value = new JSONObject();
				try {
					meta_value.put("metaId", item.getString("id"));
					meta_value.put("parentType", "attendees");
					meta_value.put("name", item.getString("name"));
					meta_value.put("type", item.getString("type"));
					meta_value.put("parentId", SessionManager.getAttendeeId(vg.getContext()));
					meta_value.put("value", b ? "1" : "0");
					meta_value.put("language", DeviceUtils.getLanguage(vg.getContext(), eventId));
					data.put(meta_value);
				} catch (JSONException e) {
					e.printStackTrace();
				}


				ContentValues cv = new ContentValues();
				cv.put("metaId", item.getString("id"));
				cv.put("parentType", "attendees");
				cv.put("parentId", SessionManager.getAttendeeId(vg.getContext()));
				cv.put("type", item.getString("type"));
				cv.put("name", item.getString("name"));
				cv.put("value", b ? "1" : "0");
				cv.put("sortorder", item.getString("sortorder"));

				// The local write is an upsert keyed by name, parentType and parentId. When the
				// update touches zero rows, a new row is inserted.
				String where = String.format("name == '%1$s' AND parentType == '%2$s' AND parentId == '%3$s'", escapeSql(cv.getAsString("name")), escapeSql(cv.getAsString("parentType")), escapeSql(cv.getAsString("parentId")));
				if (DataStore.update("metavalues", cv, where) == 0) {
					DataStore.insert("metavalues", cv);
				}
				UpdateManager.submitMetaValues(vg.getContext(), data);
			}
		}, item.getOrDefault("value","0").equals("1"));

		vg.addView(cb);
	}

	public static String getAuthKey() {
		// Despite its name, eventId holds the app key. The result is the app key with a fixed
		// four-character suffix appended.
		String appId = Logger.getAppKey();
		String eventId = appId;

		eventId = eventId + "IQ==";
		return eventId;
	}

	/**
	 * Unlike showView, a failure here prints its stack trace.
	 */
	public static void hideView(int viewId, View v) {
		try {
			v.findViewById(viewId).setVisibility(View.GONE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Here the color argument works as a flag: only 1 applies the theme text colour, and the int
	 * itself is never used as a colour.
	 */
	public static void setTextColorIf(int id, int color, View v) {
		if (color == 1) {
			try {
				((TextView) v.findViewById(id)).setTextColor(Localizer.getColor("textcolor"));
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Maps a parent type to the table that holds its record and reads that record's eventid. It
	 * returns "" when the column is absent. For "event", the item id itself is the event id.
	 */
	private static String lookupEventId(String parentType, String itemId) {
		String type = null;

		if (parentType.equals("newsitem")) {
			type = "news";
		} else if (parentType.equals("exhibitor")) {
			type = "exhibitors";
		} else if (parentType.equals("session")) {
			type = "sessions";
		} else if (parentType.equals("attendees")) {
			type = "attendees";
		} else if (parentType.equals("catalog")) {
			type = "catalog";
		} else if (parentType.equals("sponsor")) {
			type = "sponsors";
		} else if (parentType.equals("event")) {
			return itemId;
		} else if (parentType.equals("speaker")) {
			type = "speakers";
		} else if (parentType.equals("place")) {
			type = "places";
		} else if (parentType.equals("registrant")) {
			type = "registrant";
		}

		return DataStore.findItem(type, "id", itemId).getOrDefault("eventid", "");

	}

	// Doubles single quotes so a value can be placed inside a quoted SQL literal
	private static String escapeSql(String value) {
		// For example, O'Brien becomes O''Brien.
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Applies a MULTIPLY tint to the resource drawable itself. A non-bitmap drawable makes the
	 * cast throw, and it is then returned untinted from the fallback. A missing resource, such as
	 * id 0, makes both lookups throw and returns null.
	 */
	public static Drawable getTintedDrawable(Context context, int imageResId, int color) {
		try {
			Drawable drawable = context.getResources().getDrawable(imageResId);
			Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
			drawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
			drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
			return drawable;
		} catch (Exception e) {
			try {
				return context.getResources().getDrawable(imageResId);
			} catch (Exception e2) {
				return null;
			}
		}
	}

	/**
	 * Order matters here. StateListDrawable uses the first state set that matches, and the empty
	 * set matches every state, so it has to be added last.
	 */
	public static StateListDrawable createStateDrawable(int normalColor) {
		StateListDrawable states = new StateListDrawable();

		ColorDrawable onHighlight = new ColorDrawable(Localizer.getColor("tableviewHighlight"));
		states.addState(new int[]{android.R.attr.state_pressed}, onHighlight);
		states.addState(new int[]{android.R.attr.state_focused}, onHighlight);

		ColorDrawable defaultColor = new ColorDrawable(normalColor);
		states.addState(new int[]{}, defaultColor);

		return states;
	}

	/**
	 * API 21 and newer get a ripple from RippleHelper. Older versions get the pressed and focused
	 * colour list.
	 */
	public static Drawable createSelectorDrawable(int normalColor) {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			return RippleHelper.createSelector(normalColor);
		} else {
			return createStateDrawable(normalColor);
		}
	}

	/**
	 * SRC_IN replaces every opaque pixel's colour with the tint and keeps the alpha. MULTIPLY
	 * would instead darken the image by the tint.
	 */
	public static Drawable getTintedDrawableSrcIn(Context context, int imageResId, int color) {
		try {
			Drawable drawable = context.getResources().getDrawable(imageResId);
			Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
			drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
			drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
			return drawable;
		} catch (Exception e) {
			try {
				return context.getResources().getDrawable(imageResId);
			} catch (Exception e2) {
				return null;
			}
		}
	}

	/**
	 * The cell is attached whether text is null or not.
	 */
	public static Cell addSpannedCell(final View v, Spanned text) {
		Cell cell = new Cell(v.getContext(), text);
		LinearLayout container = (LinearLayout) v.findViewById(R.id.container);
		container.addView(cell);

		return cell;
	}


	/**
	 * v is passed along as well as the container, because headers take their Context from it.
	 */
	public static void addMetaValues(final Fragment fragment, final String type, final String parentId, View v, boolean highlight_cells) {
		final ViewGroup container = (ViewGroup) v.findViewById(R.id.container);

		addMetaValueCells(fragment, container, type, parentId, v, highlight_cells);
	}

	/**
	 * The type argument is matched against registrantid, so callers pass a registrant id here.
	 */
	public static void addRegistrantAnswers(final Fragment fragment, final String type, View v) {
		final List<FeedItem> results = DataStore.findAll("registrantmetavalue", "registrantid", type, "sortorder +0 DESC");

		for (final FeedItem item : results) {
			LayoutInflater inflater = LayoutInflater.from(fragment.getContext());
			// Inflating with a null parent means the layout params of the XML root are not
			// applied.
			View q = inflater.inflate(R.layout.cell_question_answer, null);
			TextView question = (TextView) q.findViewById(R.id.question);
			TextView answer = (TextView) q.findViewById(R.id.answer);

			question.setText(item.getString("name"));
			answer.setText(item.getString("value"));

			LinearLayout container = (LinearLayout) v.findViewById(R.id.container);
			container.addView(q);
		}


	}

	private static void buildNavBarImage(TCActivity activity, int spacer, Drawable d, boolean show) {
		// The single-element array holds the spacer so the transparency check below can overwrite
		// it.
		int[] spacer_arr = {spacer};
		BitmapDrawable drawable = (BitmapDrawable) d;
		if (drawable == null || drawable.getBitmap() == null) {
			return;
		}
		// Clearing the title keeps text from being drawn over the composite logo.
		activity.getSupportActionBar().setTitle(null);
		Bitmap bgimg = new BackgroundFactory().create(activity);

		//Get the action bar height
		int actionBarHeight = 0;
		TypedValue tv = new TypedValue();
		if (activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
			int actionBarHeightDp = TypedValue.complexToDimensionPixelSize(tv.data, activity.getResources().getDisplayMetrics());
			actionBarHeight = actionBarHeightDp;
		}

		//If the theme didn't give us the actionBarSize, use the default
		if (actionBarHeight == 0) {
			// When the theme has no actionBarSize, 48 is converted to pixels by Utils.toPixels.
			actionBarHeight = Utils.toPixels(48.0F, activity);
		}

		int deviceDisplayWidth = activity.getWindowManager().getDefaultDisplay().getWidth();

		// Everything is drawn onto one bitmap that spans the screen width and the bar height, and
		// that bitmap becomes the bar background.
		Bitmap b = Bitmap.createBitmap(deviceDisplayWidth, actionBarHeight, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);

		/** Resize background image to box **/
		bgimg = Bitmap.createScaledBitmap(bgimg, deviceDisplayWidth, actionBarHeight, true);

		/** Draw background **/
		c.drawBitmap(bgimg, 0, 0, null);


		/** Handle Image Filling **/
		Bitmap originalBitmap = drawable.getBitmap();
		// Scales the logo to the bar height while keeping its aspect. For example, a bar 168 px
		// high and a 300×100 logo give a ratio of 1.68 and a new width of 504.
		double ratio = (double) actionBarHeight / (double) originalBitmap.getHeight();
		int newWidth = (int) (originalBitmap.getWidth() * ratio);
		// A transparent pixel near the bottom right corner drops the side padding
		boolean allowedToReadPixels = originalBitmap.getPixel(originalBitmap.getWidth() - 34, originalBitmap.getHeight() - 33) == 0;
		int topAndBottomPadding = 10;
		int sidePadding = 250;
		// A transparent probe pixel forces the spacer to 10, so the fixed-aspect branch below runs
		// with no side padding, giving a total padding of 20.
		if (allowedToReadPixels) {
			spacer_arr[0] = topAndBottomPadding;
			sidePadding = 0;
		}
		// Logo height-fitted and centred. When the centred left offset is not larger than the
		// spacer, the right edge is pinned to the width minus the spacer. For example, width 1080,
		// logo 504 and spacer 16 give left 288 and right 792. The 5 px insets squeeze the logo
		// slightly in height.
		if (spacer_arr[0] > 10) {
			originalBitmap = Bitmap.createScaledBitmap(originalBitmap, newWidth, actionBarHeight, true);

			int left = (c.getWidth() - originalBitmap.getWidth()) / 2;
			int right = left > spacer_arr[0] ? left + originalBitmap.getWidth() : deviceDisplayWidth - spacer_arr[0];

			c.drawBitmap(originalBitmap, null, new Rect(left, 5, right, actionBarHeight - 5), null);
		} else {
			int totalSidePadding = spacer_arr[0] * 2 + sidePadding;
			// Fits the logo to a fixed aspect of about 4.5454:1 after removing the padding.
			// Example: new width 504, spacer 10 and padding 250 give 504 - 270 = 234 wide and 51
			// high. Both sizes are kept at 1 or more, so a logo narrower than the padding shrinks
			// to a dot rather than making createScaledBitmap throw.
			originalBitmap = Bitmap.createScaledBitmap(originalBitmap, Math.max(1, newWidth - totalSidePadding), Math.max(1, (int) ((double) (newWidth - totalSidePadding) / 4.5454)), true);

			// Centred on both axes, because the fixed aspect usually makes the logo shorter than
			// the bar.
			int left = (c.getWidth() - originalBitmap.getWidth()) / 2;
			int top = (c.getHeight() - originalBitmap.getHeight()) / 2;
			c.drawBitmap(originalBitmap, left, top, null);
		}

		// The composite replaces the earlier colour background, and the title is switched off so
		// only the image shows.
		activity.getSupportActionBar().setBackgroundDrawable(new BitmapDrawable(activity.getResources(), b));
		activity.getSupportActionBar().setDisplayShowTitleEnabled(false);

		activity.getSupportActionBar().setDisplayHomeAsUpEnabled(show);
	}

	/**
	 * Does nothing when either the activity or its action bar is missing.
	 */
	public static void setToolbarTitle(TCActivity activity, String title){
		if(activity == null) return;
		ActionBar ab = activity.getSupportActionBar();
		if(ab == null) return;

		ab.setTitle(title);
	}

	@Deprecated
	public static boolean setTextIfLongEnough(TextView textview, String message) {
		if (message == null || message.length() <= 2) {
			return false;
		} else {
			setLinkText(message, textview);
			return true;
		}
	}

	/**
	 * Same styling as addHighlightedCell, with a second icon passed to Cell.
	 */
	public static Cell addCellWithTwoIcons(View v, String text, View.OnClickListener listener, Drawable bg1, Drawable bg2) {
		Cell cell = new Cell(v.getContext(), text, bg1, bg2);

		if(text != null) {
			cell.findViewById(R.id.sep).setBackgroundColor(Color.parseColor("#f4f6f8"));
			cell.textView.setTypeface(null, Typeface.BOLD);

			cell.setOnClickListener(listener);
			if(listener != null) cell.setClickable(true);

			LinearLayout container = (LinearLayout)v.findViewById(R.id.container);
			container.addView(cell);

		}
		return cell;
	}

	/**
	 * Same behaviour as addCell, except that the container is found through v.
	 */
	public static Cell addClickableCell(View v, String text, View.OnClickListener listener, Drawable bg) {
		Cell cell = new Cell(v.getContext(), text, bg);


		if(text != null) {
			cell.setOnClickListener(listener);
			if(listener != null) cell.setClickable(true);

			LinearLayout container = (LinearLayout) v.findViewById(R.id.container);
			container.addView(cell);
		}

		return cell;
	}

	/**
	 * Tints a new BitmapDrawable wrapping the same bitmap, so the resource drawable itself gets no
	 * filter. For a StateListDrawable, the current state's image is used. Other drawable types,
	 * and any exception, return null.
	 */
	public static Drawable getTintedCopy(Context context, int imageResId, int color) {
		try {
			Drawable drawable = context.getResources().getDrawable(imageResId);
			Bitmap bitmap = null;

			if (drawable instanceof BitmapDrawable) {
				BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
				bitmap = bitmapDrawable.getBitmap();
			} else if (drawable instanceof StateListDrawable) {
				StateListDrawable stateList = (StateListDrawable) drawable;
				Drawable defaultDrawable = stateList.getCurrent();
				bitmap = ((BitmapDrawable) defaultDrawable).getBitmap();
			}

			if (bitmap == null) {
				return null;
			}
			Drawable copy = new BitmapDrawable(context.getResources(), bitmap);
			copy.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
			copy.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
			return copy;
		} catch (Exception e) {
			return null;
		}
	}

	public static void setTextColorById(int tvId, int color, View v) {
		TextView tv = (TextView) v.findViewById(tvId);
		if (tv == null) {
			return;
		}
		tv.setTextColor(color);
	}

	/**
	 * Returns whether the text was set. Empty or null text leaves the view untouched.
	 */
	public static boolean setTextIfNotEmpty(int textViewId, View v, String text) {
		boolean stringSet = false;
		if (!StringUtils.isEmpty(text)) {
			stringSet = true;
			setLinkText(text, (TextView) v.findViewById(textViewId));
		}
		return stringSet;
	}


	/**
	 * Shared by both meta cell builders so every row gets the same white selector.
	 */
	public static Drawable getDefaultCellBackground() {
		return createSelectorDrawable(Color.WHITE);
	}

	/**
	 * Exactly five encoded entries are required. An empty entry or a wrong count ends the process.
	 * The check passes when any entry matches a SHA digest of any package signature. The finally
	 * block runs SecurityCheck.onFinished on every path that returns or throws.
	 */
	public static void verifyAppSignatures(String[] signatures) {
		try {
			if (signatures != null && signatures.length == 5) {
				boolean authSuccess = false;
				for (String signature : signatures) {
					if (StringUtils.isEmpty(signature)) {
						Log.d("FRD_AT", "S not found");
						System.exit(0);
						return;
					} else {
						// Each entry is Base64-decoded and then compared with the Base64 text of a
						// digest, so entries hold the Base64 of that Base64 text.
						String decodedSignature = new String(Base64.decode(signature.getBytes(), Base64.DEFAULT));
						Signature[] authSignatures = PackageSignatures.get();
						// When no package signatures are available, the method returns without
						// exiting.
						if (authSignatures != null && authSignatures.length >= 0) {
							for (Signature s : authSignatures) {
								try {
									MessageDigest mDigest = MessageDigest.getInstance("SHA");
									mDigest.update(s.toByteArray());
									String signedMessage = Base64.encodeToString(mDigest.digest(), Base64.DEFAULT);
									// Base64.DEFAULT ends the encoded digest with a newline. The
									// decoded form is compared untrimmed, and the raw entry is
									// compared against the trimmed digest.
									if (signedMessage.equals(decodedSignature) || signedMessage.trim().equals(signature)) {
										authSuccess = true;
									}
								} catch (Exception e) {
									Log.d("FRD_AT", "Error : " + e.getMessage());
								}
							}
						} else {
							Log.d("FRD_AT", "Sig not found");
							return;
						}
					}
				}
				// authSuccess is never reset, so a single match across all entries and signatures
				// is enough.
				if (!authSuccess) {
					Log.d("FRD_AT", "T");
					System.exit(0);
				}
			} else {
				Log.d("AT", "S ws");
				System.exit(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			SecurityCheck.onFinished();
		}
	}

	/**
	 * Combines the highlighted styling with a line cap and spanned text. maxLines arrives as 1 or
	 * 0 from the meta cell builders.
	 */
	public static Cell addHighlightedSpannedCell(View v, Spanned text, View.OnClickListener listener, int maxLines, Drawable bg) {
		Cell cell = new Cell(v.getContext(), text, bg, true);

		if(text != null) {
			cell.findViewById(R.id.sep).setBackgroundColor(Color.parseColor("#f4f6f8"));
			cell.textView.setTypeface(null, Typeface.BOLD);

			cell.setOnClickListener(listener);
			if(listener != null) cell.setClickable(true);

			cell.setMaxLines(maxLines);
			LinearLayout container = (LinearLayout)v.findViewById(R.id.container);
			container.addView(cell);

		}
		return cell;
	}

	/**
	 * The cell is attached even when text is null.
	 */
	public static Cell addPlainCell(final View v, String text) {
		Cell cell = new Cell(v.getContext(), text);

		LinearLayout container = (LinearLayout) v.findViewById(R.id.container);
		container.addView(cell);

		return cell;
	}

	/**
	 * Fills the content description using {@link StringUtils#join} and makes the view focusable.
	 *
	 * @param text texts to join
	 */
	public static void setDescription(View view, String... text) {
		// A null view is a no-op, and the view is made focusable so accessibility services can
		// reach the description.
		if(view == null) return;
		view.setContentDescription(StringUtils.join(", ", text));
		view.setFocusable(true);
	}

	/**
	 * Plain counterpart of addHighlightedSpannedCell, with no bold text and no separator colour.
	 */
	public static Cell addSpannedCellNoHighlight(final View v, Spanned text, View.OnClickListener listener, int maxLines, Drawable bg) {
		Cell cell = new Cell(v.getContext(), text, bg);

		if(text != null) {
			cell.setOnClickListener(listener);
			if(listener != null) cell.setClickable(true);

			cell.setMaxLines(maxLines);
			LinearLayout container = (LinearLayout)v.findViewById(R.id.container);
			container.addView(cell);
		}
		return cell;
	}

	/**
	 * Always builds plain, non-highlighted cells.
	 */
	public static void addMetaValuesPlain(final Fragment fragment, final String type, final String parentId, View v) {
		final ViewGroup container = (ViewGroup) v.findViewById(R.id.container);

		addMetaValueCells(fragment, container, type, parentId, v, false);
	}

	/**
	 * Chooses one of three queries. Registrants read registrantmetavalue. Parents without launcher
	 * settings read every metavalue. Otherwise fieldsettings is left-joined on metaId for that
	 * launcher, which adds a show column.
	 */
	public static void addMetaValueCells(final Fragment fragment, final ViewGroup container, final String type, String parentId, View v, boolean highlight_cells) {
		int drawable;
		boolean sendToAddressField;
		View.OnClickListener onClickListener;
		Spanned spanned;
		String eventId = lookupEventId(type, parentId);
		// An empty launcher id means there are no field settings, so the unjoined query is used.
		String launcherId = SectionSettings.getLauncherId(type, eventId);
		final List<FeedItem> results = type.equals("registrant")
				? DataStore.queryList("SELECT * FROM registrantmetavalue WHERE registrantid = '" + escapeSql(parentId) + "' ORDER BY sortorder +0 DESC")
				: launcherId.equals("")
					? DataStore.queryList("SELECT * FROM metavalues WHERE parentType = '" + escapeSql(type) + "' AND parentId = '" + escapeSql(parentId) + "' ORDER BY sortorder +0 DESC")
					: DataStore.queryList(String.format("SELECT metavalues.*, fieldsettings.show FROM metavalues LEFT OUTER JOIN fieldsettings ON metavalues.metaId == fieldsettings.metaid AND fieldsettings.launcherid == '%3$s' WHERE metavalues.parentType = '%1$s' AND metavalues.parentId = '%2$s' ORDER BY metavalues.sortorder +0 DESC", escapeSql(type), escapeSql(parentId), escapeSql(launcherId)));

		for (final FeedItem item : results) {
			// Rows whose show value is "0" are hidden. Rows without a show key are kept.
			if (item.has("show")) {
				if (item.getOrDefault("show", "0").equals("0")) {
					continue;
				}
			}
			// The checks run in order: headers, then types with no cell, then checkboxes, then
			// filtered names, and finally the typed cells.
			if (item.getOrDefault("type", "").equals("header")) {
				addHeaderSeparator(item.getOrDefault("value", ""), container, v);
				continue; // Skip creating a cell.
			} else if (item.getOrDefault("type", "").equals("image") || item.getOrDefault("type", "").equals("barcode") || item.getOrDefault("type", "").equals("hidden")) {
				continue;
			} else if (item.getOrDefault("type", "").equals("checkbox")) {
				// The event id is looked up again here with the same arguments as above.
				addCheckboxCell(container, item, lookupEventId(type, parentId));
				continue;
			} else if (item.getOrDefault("name", "").equalsIgnoreCase("keywords") || item.getOrDefault("name", "").equalsIgnoreCase("markericon") || item.getOrDefault("name", "").equalsIgnoreCase("kleur") || item.getOrDefault("name", "").equalsIgnoreCase("color")) {
				continue;
			} else if (item.getOrDefault("type", "").equals("email")) {
				sendToAddressField = true;
				drawable = R.drawable.icon_email;
				onClickListener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						BrowserUtils.sendMail(fragment.getActivity(), item.getString("value"));
						Analytics.instance.trackEvent("mail", type, parentId, item.getString("value"));
					}
				};
				spanned = null;
			} else if (item.getOrDefault("type", "").equals("phone")) {
				sendToAddressField = false;
				drawable = R.drawable.icon_tel;
				spanned = null;
				onClickListener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (fragment instanceof BaseFragment) {
							BrowserUtils.callPhone(fragment.getActivity(), item.getString("value"), (BaseFragment) fragment);
						} else {
							BrowserUtils.dial(fragment.getActivity(), item.getString("value"));
						}

						Analytics.instance.trackEvent("call", type, parentId, item.getString("value"));
					}
				};
			} else if (item.getOrDefault("type", "").equals("fax")) {
				sendToAddressField = false;
				drawable = R.drawable.icon_fax;
				spanned = null;
				onClickListener = null;
			} else if (item.getOrDefault("type", "").equals("url")) {
				// Unlike addMetaCells, a PDF URL is tracked here as "opendocument" rather than
				// "website".
				if (item.getOrDefault("value", "").endsWith("pdf")) {
					drawable = R.drawable.icon_attachment;
					sendToAddressField = true;
					spanned = item.getSpanned("name");
					onClickListener = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							String uri = item.getString("value");
							if (StringUtils.isEmpty(uri)) {
								return;
							}
							if(fragment instanceof BaseFragment){
								BaseFragment baseFragment = (BaseFragment)fragment;
								if(!PermissionUtils.hasStoragePermission(baseFragment.getActivity())){
								 BaseFragment.PendingItem item = new BaseFragment.PendingItem(80,uri);
								 baseFragment.pendingItems.add(item);
								 PermissionUtils.requestPermission(baseFragment.getActivity(),80);
								 }else{
									BrowserUtils.openDocument(baseFragment.getActivity(), uri);
								}
							} else {
								BrowserUtils.openUrl(fragment, uri, "");
							}
							Analytics.instance.trackEvent("opendocument", type, parentId, item.getString("value"));
						}
					};
				} else {
					spanned = item.getSpanned("name");
					sendToAddressField = true;
					drawable = R.drawable.icon_website;
					onClickListener = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							BrowserUtils.openUrl(fragment, item.getString("value"), "");
							Analytics.instance.trackEvent("website", type, parentId, item.getString("value"));
						}
					};
				}
			} else if (item.getOrDefault("type", "").equals("pdf")) {
				spanned = item.getSpanned("name");
				sendToAddressField = false;
				drawable = R.drawable.docu_pdf;
				onClickListener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Tracks the event before opening, and the document is only opened or
						// queued when the host is a BaseFragment.
						Analytics.instance.trackEvent("opendocument", type, parentId, item.getString("value"));
						if(fragment instanceof BaseFragment){
							BaseFragment baseFragment = (BaseFragment)fragment;
							if(!PermissionUtils.hasStoragePermission(baseFragment.getActivity())){
								BaseFragment.PendingItem fileItem = new BaseFragment.PendingItem(80,item.getString("value"));
								baseFragment.pendingItems.add(fileItem);
								PermissionUtils.requestPermission(baseFragment.getActivity(),80);
							}else{
								BrowserUtils.openDocument(baseFragment.getActivity(), item.getString("value"));
							}
						}
					}
				};
			} else if (item.getOrDefault("type", "").equals("location")) {
				drawable = R.drawable.icon_navigate_white;
				spanned = item.getSpanned("name");
				sendToAddressField = false;
				onClickListener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						CredentialManager.ShareTrackerPrefs.setLinkClicked(fragment.getContext(), Boolean.TRUE);
						Uri gmmIntentUri = Uri.parse("geo:0,0?q=" + item.getString("value"));
						Intent intent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
						fragment.getActivity().startActivity(intent);
						Analytics.instance.trackEvent("address", type, parentId, item.getString("value"));
					}
				};
			} else {
				// Map rows get a geo intent built from the value. Every other unmatched type gets
				// no click action, and none of them gets an icon.
				if (item.getOrDefault("type", "").equals("map")) {
					onClickListener = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							CredentialManager.ShareTrackerPrefs.setLinkClicked(fragment.getContext(), Boolean.TRUE);
							String uri = "geo:" + item.getString("value") + "?q=" + item.getString("value");
							Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
							fragment.getActivity().startActivity(intent);
							Analytics.instance.trackEvent("address", type, parentId, item.getString("value"));
						}
					};
				} else {
					onClickListener = null;
				}
				drawable = 0;
				spanned = null;
				sendToAddressField = false;
			}

			// Unlike addMetaCells, there is no empty-text skip, so an empty value still produces a
			// cell.
			if(spanned == null){
				spanned = item.getSpannedOr("value", "");
			}
			Cell cell = highlight_cells
					? addHighlightedSpannedCell(container, spanned, onClickListener, sendToAddressField ? 1 : 0, getTintedDrawable(fragment.getActivity(), drawable, Localizer.getColor("actionImageOverlayColor")))
					: addSpannedCellNoHighlight(container, spanned, onClickListener, sendToAddressField ? 1 : 0, getTintedDrawable(fragment.getActivity(), drawable, Localizer.getColor("actionImageOverlayColor")));

			cell.setBackgroundDrawable(getDefaultCellBackground());
		}
	}

	/**
	 * Default toolbar setup with spacer 10, honouring the intent's toolbar extra.
	 */
	public static void setupToolbarDefault(final TCActivity activity) {
		setupToolbarFromIntent(activity,10);
	}

	/**
	 * Adds a vertical sub-container under R.id.container and returns it, so callers can group
	 * rows.
	 */
	public static LinearLayout addLayoutContainer(final View v) {
		LinearLayout layout = new LinearLayout(v.getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		((LinearLayout)v.findViewById(R.id.container)).addView(layout);
		return layout;
	}

	/**
	 * Relies on Typefaces.boldFont having been loaded by applyFontsRecursive. Until then the
	 * typeface set here is null.
	 */
	public static void styleButton(int viewId, int color, View v) {
		Button btn = (Button) v.findViewById(viewId);
		if (btn == null) return;
		btn.setTextColor(color);
		btn.setTypeface(Typefaces.boldFont);
	}

	private static void setLinkText(String text, TextView textView) {
		textView.setText(text);
		// The mask 3 combines Linkify.WEB_URLS (1) and Linkify.EMAIL_ADDRESSES (2), so only URLs
		// and email addresses become links.
		Linkify.addLinks(textView, 3);
		textView.setTextColor(Localizer.getColor("textcolor"));
		textView.setLinkTextColor(Color.BLUE);
		textView.setLinksClickable(true);
	}

	/**
	 * Applies the theme style first, then overrides the bar background with the given colour and
	 * hides the spinner, so only the text shows.
	 */
	public static void showLoadingBar(Activity activity, String text, int backgroundColor) {
		if(activity != null) {
			styleSplashLoading(activity, null);
			TextView t = (TextView) activity.findViewById(R.id.splashloading);
			if (t != null) {
				t.setText(text);
			}

			View v = activity.findViewById(R.id.loading_bar);
			if (v != null) {
				v.setVisibility(View.VISIBLE);
				v.setBackgroundColor(backgroundColor);
			}

			v = activity.findViewById(R.id.splashloadingprogress);
			if (v != null) {
				v.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Only the Context is taken from v. The separator is added to the given container.
	 */
	public static void addHeaderSeparator(String text, ViewGroup container, View v) {
		Separator sep = new Separator(v.getContext(), text);
		container.addView(sep);
	}

	public static void resetLoadingStyle(Activity activity) {
		styleSplashLoading(activity, null);
	}

	/**
	 * Requires a LinearLayout with id container inside parent.
	 */
	public static void addChildView(View parent, View child) {
		LinearLayout container = (LinearLayout)parent.findViewById(R.id.container);
		container.addView(child);
	}

	/**
	 * Same as getTintedCopy but for a drawable the caller already holds. Nothing catches
	 * exceptions here, so a state list whose current image is not a BitmapDrawable makes the cast
	 * throw.
	 */
	public static Drawable tintBitmapDrawable(Context context, Drawable drawable, int color) {
		if (drawable == null) {
			return null;
		}

		Bitmap bitmap = null;

		if (drawable instanceof BitmapDrawable) {
			BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
			bitmap = bitmapDrawable.getBitmap();
		} else if (drawable instanceof StateListDrawable) {
			StateListDrawable stateList = (StateListDrawable) drawable;
			Drawable defaultDrawable = stateList.getCurrent();
			bitmap = ((BitmapDrawable)defaultDrawable).getBitmap();
		}

		if (bitmap != null) {
			Drawable copy = new BitmapDrawable(context.getResources(), bitmap);
			copy.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
			copy.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
			return copy;
		} else {
			return null;
		}
	}

	/**
	 * Process-wide font cache filled by applyFontsRecursive and read by applyLatoFont and
	 * styleButton. lightFont and boldFont stay null until that first call.
	 */
	public static class Typefaces {

		public static Typeface lightFont;
		public static Typeface boldFont;
		public static Typeface regularFont = Typeface.DEFAULT;
	}

}
