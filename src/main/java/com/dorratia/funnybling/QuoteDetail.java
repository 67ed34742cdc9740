/*
 * Shows one audio quote, plays it, and lets the user install it as the default ringtone,
 * notification or alarm sound, or as a contact's ringtone. initScreen reads the url and title from
 * the launching intent, and preparePlayer downloads the clip into a temp file named after the
 * quote while the MediaPlayer is prepared; onPrepared starts playback and unlocks the play button.
 * A quick-action popup picks the target. On API 23 and up a save needs write-settings access and
 * storage (plus contacts for the contact target); if any is missing, the choice is kept in
 * RINGTONE_TYPE, access is requested, and onRequestPermissionsResult finishes the save. The player
 * is released on pause and whenever a quick action is chosen, and it is rebuilt by onResume or the
 * play button.
 */
package com.dorratia.funnybling;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The activity itself is the banner listener, the play button's click listener and the player's
 * completion and prepared listener, so all these callbacks share the fields below.
 */
public class QuoteDetail extends Activity implements MoPubView.BannerAdListener,View.OnClickListener,MediaPlayer.OnCompletionListener,MediaPlayer.OnPreparedListener{
	private MoPubView mAdView;
	public static final String PACKAGE_ID="com.dorratia.funnybling";
	public static final String MOPUB_Banner ="YOUR_MOPUB_AD_UNIT_ID";
	protected static boolean isVisible = true;
	ViewFlipper VF;
	private DataSource mDataSource;
	private int mPosition;
	private int mSound;
	private String mURL;
	private String mTitle;
	private Button mPlayButton;
	private TextView mQuote;
	private File ext;
	/**
	 * The temp download at funnybling/temp/<quoteText>.mp3 on external storage, set by
	 * preparePlayer. Each save method moves it away, so after one save it no longer exists until
	 * preparePlayer downloads it again.
	 */
	private File target;
	/**
	 * Copied from the title shown in the quote view. It names the temp file and the saved file,
	 * fills the MediaStore title and prefixes the toasts.
	 */
	private String quoteText;
	private int menuchoice;
    private IconContextMenu iconContextMenu = null;
    /**
     * These ids serve both as QuickAction action ids and as the values stored in RINGTONE_TYPE
     * while a permission request is pending.
     */
    private static final int ID_RINGTONE = 1;
    private static final int ID_CONTACT = 2;
    private static final int ID_NOTIFICATION = 3;
    private static final int ID_ALARM = 4;
    private static final int REQUEST_CODE_CHOOSE_CONTACT = 2;
    private final int CONTEXT_MENU_ID = 1;
    private static final String TAG = "funnybling";
    /**
     * Created here so initScreen can attach listeners on the first start. resetPlayer sets it to
     * null, so every path that can run after a release checks for null first.
     */
    MediaPlayer player=new MediaPlayer();
    Boolean isInternetPresent = false;
    private ProgressBar mProgressBar;
    private AQuery aq;
    int resourceId=0;
    String ringtonePath="";
    /**
     * Permission states cached by the quick-action handler on API 23 and up; the two ask methods
     * refresh settingsCanWrite themselves.
     */
    public boolean settingsCanWrite;
    public boolean storageCheck;
    public boolean writeContactCheck;
    public boolean readContactCheck;
    private final int MY_PERMISSIONS_REQUEST_MULTIPLE_PERMISSIONS = 124;//contact
    private final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL = 125;//Ringtone
    private int RINGTONE_TYPE;//determines if ringtone,alarm or notification sound-> in conjuction with MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.quote_detail);
		// Makes the hardware volume keys adjust the music stream, which is the stream
		// preparePlayer sets on the player.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
        aq = new AQuery(this);
        VF = (ViewFlipper) findViewById(R.id.ViewFlipper01);
        // Child 0 of the flipper stays shown until the banner reports back; onBannerFailed
        // switches to child 1.
        VF.setDisplayedChild(0);
		mAdView = (MoPubView) findViewById(R.id.mainLayout2);
		mAdView.setAdUnitId(MOPUB_Banner);
		mAdView.setBannerAdListener(this);
		// The banner loads asynchronously and reports through onBannerLoaded or onBannerFailed.
		mAdView.loadAd();
        mProgressBar = (ProgressBar) findViewById(R.id.custom_progress);
        mPlayButton=(Button)findViewById(R.id.play_btn);
        //check connectivity
        ConnectionDetector cd=new ConnectionDetector(getApplicationContext());
        // Without a connection initScreen is skipped, so no url is read, no player is prepared and
        // the play button gets no click listener; only the alert appears.
        isInternetPresent=cd.isConnectingToInternet();
        if(isInternetPresent)
        	initScreen();
        else
	    	showAlertDialog(QuoteDetail.this,"Can't Connect To Servers","Please Try Again.", false);
	        
		ActionItem ringItem=new ActionItem(ID_RINGTONE,getString(R.string.setringtone),getResources().getDrawable(R.drawable.speaker));
		ActionItem contactItem=new ActionItem(ID_CONTACT,getString(R.string.setcontact),getResources().getDrawable(R.drawable.contact));
		ActionItem notItem=new ActionItem(ID_NOTIFICATION,getString(R.string.setnotification),getResources().getDrawable(R.drawable.notification));
		ActionItem alarmItem=new ActionItem(ID_ALARM,getString(R.string.setalarm),getResources().getDrawable(R.drawable.alarm));
		
		// Declared final so the accept button's listener can show it.
		final QuickAction mQuickAction 	= new QuickAction(this);
		
		mQuickAction.addActionItem(ringItem);
		mQuickAction.addActionItem(contactItem);
		mQuickAction.addActionItem(notItem);
		mQuickAction.addActionItem(alarmItem);
		
		mQuickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {		
			public void onItemClick(QuickAction source, int pos, int actionId) {
				//here we can filter witch action item was clicked with pos or actionId parameter
				resetPlayer();
				mPlayButton.setBackgroundResource(R.drawable.play);
				//check connectivity
		        ConnectionDetector cd=new ConnectionDetector(getApplicationContext());

				// Each branch rechecks connectivity. Below API 23 it saves at once, since
				// permissions are granted at install time there. On 23 and up it saves only when
				// every needed access is already held; otherwise it records the choice in
				// RINGTONE_TYPE so onRequestPermissionsResult can finish it.
				switch(actionId){
				case ID_RINGTONE:
			        isInternetPresent=cd.isConnectingToInternet();
			        if(isInternetPresent){
			        	if (Build.VERSION.SDK_INT < 23) {
			        		if(saveasring(mURL))
				        		Toast.makeText(getApplicationContext(), quoteText + " " + getString(R.string.setasringtone),Toast.LENGTH_SHORT).show();
			        	}
					    else if (Build.VERSION.SDK_INT >= 23){
					    	// Settings.System.canWrite exists only from API 23, which is why it
					    	// sits inside the version check.
					    	settingsCanWrite = Settings.System.canWrite(QuoteDetail.this);
					    	storageCheck = ContextCompat.checkSelfPermission(QuoteDetail.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)==PackageManager.PERMISSION_GRANTED;
				        	if(settingsCanWrite && storageCheck){
				        		if(saveasring(mURL))
				        			Toast.makeText(getApplicationContext(), quoteText + " " + getString(R.string.setasringtone),Toast.LENGTH_SHORT).show();
				        	}
				        	else{
				        		RINGTONE_TYPE=ID_RINGTONE;
				        		askForRingtonePermission();
				        	}
					    }
				    }
			        else{
				    	showAlertDialog(QuoteDetail.this,"Can't Connect To Servers","Please Try Again.", false);
			        }
					break;
				// The contact branch also needs WRITE_CONTACTS and READ_CONTACTS and goes through
				// askForContactPermission, whose result arrives under
				// MY_PERMISSIONS_REQUEST_MULTIPLE_PERMISSIONS rather than the storage code.
				case ID_CONTACT:
			        isInternetPresent=cd.isConnectingToInternet();
			        if(isInternetPresent){
				        if (Build.VERSION.SDK_INT < 23) 
				        	saveascontact(mURL);					    
					    else if (Build.VERSION.SDK_INT >= 23){					    	
					    	settingsCanWrite = Settings.System.canWrite(QuoteDetail.this);
					    	storageCheck = ContextCompat.checkSelfPermission(QuoteDetail.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)==PackageManager.PERMISSION_GRANTED;
					    	writeContactCheck = ContextCompat.checkSelfPermission(QuoteDetail.this, Manifest.permission.WRITE_CONTACTS)==PackageManager.PERMISSION_GRANTED;
					    	readContactCheck = ContextCompat.checkSelfPermission(QuoteDetail.this, Manifest.permission.READ_CONTACTS)==PackageManager.PERMISSION_GRANTED;
				        	if(settingsCanWrite && storageCheck && writeContactCheck && readContactCheck){
				        		saveascontact(mURL);
				        	}
				        	else{
				        		RINGTONE_TYPE=ID_CONTACT;
				        		askForContactPermission();
				        	}
					    }
				
			        }
			        else{
				    	showAlertDialog(QuoteDetail.this,"Can't Connect To Servers","Please Try Again.", false);
			        }
					break;
				case ID_NOTIFICATION:
			        isInternetPresent=cd.isConnectingToInternet();
			        if(isInternetPresent){
				        if (Build.VERSION.SDK_INT < 23) {
				        	if(saveasnot(mURL))
				        		Toast.makeText(getApplicationContext(), quoteText + " " + getString(R.string.setasnotification),Toast.LENGTH_SHORT).show();
				        }
					    else if (Build.VERSION.SDK_INT >= 23){
					    	settingsCanWrite = Settings.System.canWrite(QuoteDetail.this);
					    	storageCheck = ContextCompat.checkSelfPermission(QuoteDetail.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)==PackageManager.PERMISSION_GRANTED;
				        	if(settingsCanWrite && storageCheck){
				        		if(saveasnot(mURL))
				        			Toast.makeText(getApplicationContext(), quoteText + " " + getString(R.string.setasnotification),Toast.LENGTH_SHORT).show();
				        	}
				        	else{
				        		RINGTONE_TYPE=ID_NOTIFICATION;
				        		askForRingtonePermission();
				        	}
					    }
			        }
			        else{
				    	showAlertDialog(QuoteDetail.this,"Can't Connect To Servers","Please Try Again.", false);
			        }
					break;
				case ID_ALARM:
			        isInternetPresent=cd.isConnectingToInternet();
			        if(isInternetPresent){
				        if (Build.VERSION.SDK_INT < 23){
				        	if(saveasalarm(mURL))
				        		Toast.makeText(getApplicationContext(), quoteText + " " + getString(R.string.setasalarm),Toast.LENGTH_SHORT).show();
				        }
					    else if (Build.VERSION.SDK_INT >= 23){
					    	settingsCanWrite = Settings.System.canWrite(QuoteDetail.this);
					    	storageCheck = ContextCompat.checkSelfPermission(QuoteDetail.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)==PackageManager.PERMISSION_GRANTED;
				        	if(settingsCanWrite && storageCheck){
				        		if(saveasalarm(mURL))
				        			Toast.makeText(getApplicationContext(), quoteText + " " + getString(R.string.setasalarm),Toast.LENGTH_SHORT).show();
				        	}
				        	else{
				        		RINGTONE_TYPE=ID_ALARM;
				        		askForRingtonePermission();
				        	}
					    }
			        }
			        else{
				    	showAlertDialog(QuoteDetail.this,"Can't Connect To Servers","Please Try Again.", false);
			        }
					break;
				}
			}
		});
		
		mQuickAction.setOnDismissListener(new QuickAction.OnDismissListener() {			
			public void onDismiss() {
			}
		});   
	    Button btngoback = (Button) findViewById(R.id.goback);
        btngoback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	resetPlayer();
				// Closes the screen only after the player has been released.
				QuoteDetail.super.onBackPressed();
            }
 
        });
	    Button btnaccept = (Button) findViewById(R.id.accept);
	    btnaccept.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				// The accept button anchors the popup that lists the four save targets.
				mQuickAction.show(v);
				mQuickAction.setAnimStyle(QuickAction.ANIM_GROW_FROM_CENTER);						
			}
		});
	}
	/**
	 * Write-settings access cannot be requested as a runtime permission, so when it is missing
	 * this opens the system settings screen for this package. Storage is handled separately:
	 * addPermission collects it if missing, and the request is sent either at once or after an
	 * OK/Cancel dialog. If storage is already granted, only a toast is shown and nothing is saved
	 * here; the save waits for a later quick-action choice.
	 */
	private void askForRingtonePermission(){
		if (Build.VERSION.SDK_INT >= 23){
	    	settingsCanWrite = Settings.System.canWrite(getApplicationContext());
	    	if(!settingsCanWrite){
	    		Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + getPackageName()));
	            startActivityForResult(intent, 200);
	        }
	    	
	    }
    	List<String> permissionsNeeded = new ArrayList<String>();
    	final List<String> permissionsList = new ArrayList<String>();
		// A name goes into permissionsNeeded only when storage is missing and the system says no
		// rationale should be shown; that decides whether the OK/Cancel dialog comes first.
		if (!addPermission(permissionsList, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			permissionsNeeded.add("Write External Storage");
    	// Example: storage missing with no rationale due gives permissionsList
    	// [WRITE_EXTERNAL_STORAGE] and permissionsNeeded ["Write External Storage"], so the dialog
    	// shows the permissionallow string followed by that name. If a rationale is due,
    	// permissionsNeeded stays empty and the request is sent without the dialog.
    	if (permissionsList.size() > 0) {
    		if (permissionsNeeded.size() > 0) {
    			// Need Rationale
    			String message = getString(R.string.permissionallow) + permissionsNeeded.get(0);
    			for (int i = 1; i < permissionsNeeded.size(); i++)
    				message = message + ", " + permissionsNeeded.get(i);
    			showMessageOKCancel(message,new DialogInterface.OnClickListener() {
    					@Override
    					public void onClick(DialogInterface dialog, int which) {
    						// The result returns to onRequestPermissionsResult under
    						// MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL, which reads RINGTONE_TYPE to
    						// pick the save. Cancel sends no request, so nothing is saved.
    						ActivityCompat.requestPermissions(QuoteDetail.this, permissionsList.toArray(new String[permissionsList.size()]),MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL);
    					}
    				}
    			);
    			return;
    		}
    		ActivityCompat.requestPermissions(this, permissionsList.toArray(new String[permissionsList.size()]),MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL);
    		return;
    	}else{
    		Toast.makeText(getApplicationContext(), quoteText + " REACHED END CODE",Toast.LENGTH_SHORT).show();
    	}
	}
	/**
	 * Same steps as askForRingtonePermission, with storage, write contacts and read contacts
	 * checked in that order.
	 */
	private void askForContactPermission(){
		if (Build.VERSION.SDK_INT >= 23){
	    	settingsCanWrite = Settings.System.canWrite(getApplicationContext());
	    	if(!settingsCanWrite){
	    		Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + getPackageName()));
	            startActivityForResult(intent, 200);
	        }
	    	
	    }
    	List<String> permissionsNeeded = new ArrayList<String>();
    	final List<String> permissionsList = new ArrayList<String>();
		if (!addPermission(permissionsList, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			permissionsNeeded.add("Write External Storage");
		if (!addPermission(permissionsList, Manifest.permission.WRITE_CONTACTS))
			permissionsNeeded.add("Write Contacts");
		if (!addPermission(permissionsList, Manifest.permission.READ_CONTACTS))
			permissionsNeeded.add("Read Contacts");
    	// Example: storage granted, WRITE_CONTACTS missing with no rationale due, READ_CONTACTS
    	// missing with a rationale due. permissionsList is then [WRITE_CONTACTS, READ_CONTACTS]
    	// and permissionsNeeded is ["Write Contacts"], so the dialog names only that one, yet OK
    	// requests both.
    	if (permissionsList.size() > 0) {
    		if (permissionsNeeded.size() > 0) {
    			// Need Rationale
    			String message = getString(R.string.permissionallow) + permissionsNeeded.get(0);
    			// Joins any further names with ", ", giving for example "Write Contacts, Read
    			// Contacts".
    			for (int i = 1; i < permissionsNeeded.size(); i++)
    				message = message + ", " + permissionsNeeded.get(i);
    			showMessageOKCancel(message,new DialogInterface.OnClickListener() {
    					@Override
    					public void onClick(DialogInterface dialog, int which) {
    						ActivityCompat.requestPermissions(QuoteDetail.this, permissionsList.toArray(new String[permissionsList.size()]),MY_PERMISSIONS_REQUEST_MULTIPLE_PERMISSIONS);
    					}
    				}
    			);
    			return;
    		}
    		ActivityCompat.requestPermissions(this, permissionsList.toArray(new String[permissionsList.size()]),MY_PERMISSIONS_REQUEST_MULTIPLE_PERMISSIONS);
    		return;
    	}else{
    		Toast.makeText(getApplicationContext(), quoteText + " REACHED END CODE",Toast.LENGTH_SHORT).show();
    	}
	}
	
	/**
	 * Moves the temp file into funnybling/contacts and registers it in MediaStore as a ringtone.
	 * It then opens ChooseContactActivity in this package on the new row, with
	 * REQUEST_CODE_CHOOSE_CONTACT, so the user picks the contact. Unlike the other save methods,
	 * it sets no system default and shows no toast.
	 */
	public void saveascontact(String url) {
		String sdcardfolder=Environment.getExternalStorageDirectory() + "/funnybling/contacts/";
		String filename=quoteText+".mp3";
		
	    // make sure the directory we plan to store the recording exists
	    File directory = new File(sdcardfolder);
	    // mkdirs also creates any missing parent folders, so the full path exists even on a fresh
	    // device.
	    if (!directory.exists())
	    	directory.mkdirs();
	    	
		File newfile=new File(sdcardfolder,filename);
		// Moves the cached download out of the temp folder. This relies on preparePlayer having
		// set target. An earlier save may have moved it already: with no file, nothing is saved.
		target.renameTo(newfile);
		if (!newfile.exists())
			return;

		sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,Uri.parse("file://" + sdcardfolder+filename)));
		
		// The flags mark the row as a ringtone only, not as music, an alarm or a notification.
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, newfile.getAbsolutePath());
		values.put(MediaStore.MediaColumns.TITLE, quoteText);
		values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
		values.put(MediaStore.Audio.Media.ARTIST, "ringtones");
		values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
		values.put(MediaStore.Audio.Media.IS_ALARM, false);
		values.put(MediaStore.Audio.Media.IS_MUSIC, false);
		
		//Insert it into the database
		Uri uri = MediaStore.Audio.Media.getContentUriForPath(newfile.getAbsolutePath());
		ContentResolver mContentResolverContact = getContentResolver();

		String where = MediaStore.MediaColumns.DATA + "=?";

		// Deleting any row that already points at this path before inserting keeps repeated saves
		// of the same quote from leaving duplicate MediaStore rows.
		mContentResolverContact.delete(uri, where, new String[] { newfile.getAbsolutePath() });

		Uri newUri = mContentResolverContact.insert(uri, values);
		try {
			Intent intent = new Intent(Intent.ACTION_EDIT, newUri);
			intent.setClassName(PACKAGE_ID, "com.dorratia.funnybling.ChooseContactActivity");
			startActivityForResult(intent, REQUEST_CODE_CHOOSE_CONTACT);
		} catch (Exception e) {
		    // A failure to launch is only logged; the file stays saved and registered.
		    Log.e("Ringdroid", "Couldn't open Choose Contact window");
		}
	}
	/**
	 * Moves the temp file into blingtones/notifications, registers it as a notification sound and
	 * makes it the system default notification sound. Returns false, changing nothing, when no
	 * file ends up at the new path. Returns true once the default is set, after showing its own
	 * toast.
	 */
	private boolean saveasnot(String url) {
		String sdcardfolder=Environment.getExternalStorageDirectory() + "/blingtones/notifications/";
		String filename=quoteText+".mp3";
		
	    // make sure the directory we plan to store the recording exists
	    File directory = new File(sdcardfolder);
	    if (!directory.exists())
	    	directory.mkdirs();
	    	
		File newfile=new File(sdcardfolder,filename);
		target.renameTo(newfile);
		// An earlier save may have moved the temp file already: with no file, nothing is saved.
		if (!newfile.exists())
			return false;

		sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,Uri.parse("file://" + sdcardfolder+filename)));
		
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, newfile.getAbsolutePath());
		values.put(MediaStore.MediaColumns.TITLE, quoteText);
		values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
		values.put(MediaStore.Audio.Media.ARTIST, "ringtones");
		values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
		values.put(MediaStore.Audio.Media.IS_ALARM, false);
		values.put(MediaStore.Audio.Media.IS_MUSIC, false);
		
		//Insert it into the database
		Uri uri = MediaStore.Audio.Media.getContentUriForPath(newfile.getAbsolutePath());
		ContentResolver mContentResolverContact = getContentResolver();

		String where = MediaStore.MediaColumns.DATA + "=?";

		mContentResolverContact.delete(uri, where, new String[] { newfile.getAbsolutePath() });

		Uri newUri = mContentResolverContact.insert(uri, values);
		// Setting a system default writes system settings, which is why callers on API 23 and up
		// require Settings.System.canWrite first.
		RingtoneManager.setActualDefaultRingtoneUri(QuoteDetail.this, RingtoneManager.TYPE_NOTIFICATION, newUri);
		Toast.makeText(getApplicationContext(), quoteText +" " + getString(R.string.setasnotification),Toast.LENGTH_SHORT).show();
		return true;
	}
	/**
	 * Same steps as saveasnot, but with the alarm flag and TYPE_ALARM, and with the file stored
	 * under funnybling/notifications.
	 */
	private boolean saveasalarm(String url) {
		String sdcardfolder=Environment.getExternalStorageDirectory() + "/funnybling/notifications/";
		String filename=quoteText+".mp3";
		
	    // make sure the directory we plan to store the recording exists
	    File directory = new File(sdcardfolder);
	    if (!directory.exists())
	    	directory.mkdirs();
	    	
		File newfile=new File(sdcardfolder,filename);
		target.renameTo(newfile);
		// An earlier save may have moved the temp file already: with no file, nothing is saved.
		if (!newfile.exists())
			return false;

		sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,Uri.parse("file://" + sdcardfolder+filename)));
		
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, newfile.getAbsolutePath());
		values.put(MediaStore.MediaColumns.TITLE, quoteText);
		values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
		values.put(MediaStore.Audio.Media.ARTIST, "ringtones");
		values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
		values.put(MediaStore.Audio.Media.IS_ALARM, true);
		values.put(MediaStore.Audio.Media.IS_MUSIC, false);
		
		//Insert it into the database
		Uri uri = MediaStore.Audio.Media.getContentUriForPath(newfile.getAbsolutePath());
		ContentResolver mContentResolverContact = getContentResolver();

		String where = MediaStore.MediaColumns.DATA + "=?";

		mContentResolverContact.delete(uri, where, new String[] { newfile.getAbsolutePath() });

		Uri newUri = mContentResolverContact.insert(uri, values);
		RingtoneManager.setActualDefaultRingtoneUri(QuoteDetail.this, RingtoneManager.TYPE_ALARM, newUri);
		Toast.makeText(getApplicationContext(), quoteText +" " + getString(R.string.setasalarm),Toast.LENGTH_SHORT).show();
		return true;
	}
	/**
	 * Same steps again with the ringtone flag: the file goes under funnybling/ringtones and
	 * becomes the default phone ringtone.
	 */
	private boolean saveasring(String url) {
		String sdcardfolder=Environment.getExternalStorageDirectory() + "/funnybling/ringtones/";
		String filename=quoteText+".mp3";
		
	    // make sure the directory we plan to store the recording exists
	    File directory = new File(sdcardfolder);
	    if (!directory.exists())
	    	directory.mkdirs();
	    	
		File newfile=new File(sdcardfolder,filename);
		// If the temp file is gone but an earlier save of this quote to this folder left a copy,
		// newfile still exists and that copy is registered again.
		target.renameTo(newfile);
		// An earlier save may have moved the temp file already: with no file, nothing is saved.
		if (!newfile.exists())
			return false;

		sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,Uri.parse("file://" + sdcardfolder+filename)));
		
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, newfile.getAbsolutePath());
		values.put(MediaStore.MediaColumns.TITLE, quoteText);
		values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
		values.put(MediaStore.Audio.Media.ARTIST, "ringtones");
		values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
		values.put(MediaStore.Audio.Media.IS_ALARM, false);
		values.put(MediaStore.Audio.Media.IS_MUSIC, false);
		
		//Insert it into the database
		Uri uri = MediaStore.Audio.Media.getContentUriForPath(newfile.getAbsolutePath());
		ContentResolver mContentResolverContact = getContentResolver();

		String where = MediaStore.MediaColumns.DATA + "=?";

		mContentResolverContact.delete(uri, where, new String[] { newfile.getAbsolutePath() });

		Uri newUri = mContentResolverContact.insert(uri, values);
		RingtoneManager.setActualDefaultRingtoneUri(QuoteDetail.this, RingtoneManager.TYPE_RINGTONE, newUri);
		Toast.makeText(getApplicationContext(), quoteText +" " + getString(R.string.setasringtone),Toast.LENGTH_SHORT).show();
		return true;
	}
	/**
	 * A missing permission is always added to permissionsList, whatever the return value. Returns
	 * false only when the permission is missing and no rationale should be shown; returns true
	 * when it is granted or a rationale is due.
	 */
	private boolean addPermission(List<String> permissionsList, String permission) {
    	if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
    		permissionsList.add(permission);
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
                return false;
    	}
    	return true;
    }
    /**
     * Cancel has no listener, so it only closes the dialog and no request is made.
     */
    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
    	new AlertDialog.Builder(QuoteDetail.this).setMessage(message).setPositiveButton("OK", okListener).setNegativeButton("Cancel", null).create().show();
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    	switch (requestCode) {
	        // Every permission requested together must be granted.
	        case MY_PERMISSIONS_REQUEST_MULTIPLE_PERMISSIONS: { // Contact
	            // Example: [GRANTED, GRANTED, GRANTED] gives true, [GRANTED, DENIED, GRANTED]
	            // gives false, and an empty array, as returned when the request is interrupted,
	            // also gives false.
	            boolean granted = grantResults.length > 0;
	            for (int result : grantResults)
	            	granted = granted && result == PackageManager.PERMISSION_GRANTED;
	            if (granted) {
	            	saveascontact(mURL);
	            } else {
	            	// A denial only shows a toast; the choice is not retried until the user picks
	            	// a quick action again.
	            	Toast.makeText(getApplicationContext(), getString(R.string.pleasetryagain) + getString(R.string.app_name) + " " + getString(R.string.pleasetryagainend),Toast.LENGTH_LONG).show();
	            }
	            return;
	        }
	        case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL: { // Ringtone
	            // Setting a default sound also needs write-settings access, which is granted on
	            // its own settings screen.
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && Settings.System.canWrite(this)) {
	            	// Ringtone, notification and alarm arrive through the storage request code. Contact
	            	// uses MY_PERMISSIONS_REQUEST_MULTIPLE_PERMISSIONS, so it has no case here.
	            	switch (RINGTONE_TYPE){
	    				case ID_RINGTONE:
	    	        		if(saveasring(mURL))
	    		        		Toast.makeText(getApplicationContext(), quoteText + " " + getString(R.string.setasringtone),Toast.LENGTH_SHORT).show();
	    	        		break;
	    				case ID_NOTIFICATION:
	    	        		if(saveasnot(mURL))
				        		Toast.makeText(getApplicationContext(), quoteText + " " + getString(R.string.setasnotification),Toast.LENGTH_SHORT).show();
	    	        		break;
	    				case ID_ALARM:
	    	        		if(saveasalarm(mURL))
				        		Toast.makeText(getApplicationContext(), quoteText + " " + getString(R.string.setasalarm),Toast.LENGTH_SHORT).show();
	    	        		break;
	    			}
	            } else {
	            	Toast.makeText(getApplicationContext(), getString(R.string.pleasetryagain) + getString(R.string.app_name) + " " + getString(R.string.pleasetryagainend),Toast.LENGTH_LONG).show();
	            }
	        }
    	}
    }
	/**
	 * Reads the url and title from the launching intent. The button stays unclickable and the
	 * progress bar visible until onPrepared. quoteText must be set before preparePlayer, which
	 * builds the temp file name from it.
	 */
	private void initScreen() {
        Intent intent=getIntent();
        mPosition=intent.getIntExtra("position", 0);
        mSound=intent.getIntExtra("sound", 0);
        mURL=intent.getStringExtra("url");
        mTitle=intent.getStringExtra("title");
        mDataSource=new DataSource();
        mPlayButton.setOnClickListener(this);
        mPlayButton.clearFocus();
        mPlayButton.setClickable(false);
        mProgressBar.setVisibility(View.VISIBLE);
		player.setOnCompletionListener(this);
		player.setOnPreparedListener(this);
        mQuote = (TextView)findViewById(R.id.quote);
        mQuote.setText(mTitle);
        quoteText = mQuote.getText().toString();
        preparePlayer();
	}
	/**
	 * status picks the icon: true shows check1 and false shows uncheck1, and every call here
	 * passes false. OK only closes the dialog.
	 */
	public void showAlertDialog(Context context, String title, String message,
			Boolean status) {
		AlertDialog alertDialog = new AlertDialog.Builder(context).create();
		alertDialog.setTitle(title);
		alertDialog.setMessage(message);
		alertDialog.setIcon((status) ? R.drawable.check1 : R.drawable.uncheck1);
		alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		alertDialog.show();
	}
	/**
	 * Rebuilds the temp path on each call, so it follows the current quoteText. If the file is
	 * already there, no download is made and the player is prepared on mURL. Otherwise AQuery
	 * downloads mURL into target, and once it arrives the player is prepared on the callback url.
	 * In both cases the player reads the remote URL, while the file is what the save methods move.
	 */
	private void preparePlayer(){
		if (player==null)
			player=new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		ext = Environment.getExternalStorageDirectory();
		target = new File(ext, "funnybling/temp/" + quoteText + ".mp3");
		// Any exception here is only printed; onPrepared then never runs, so the progress bar
		// stays up and the button stays locked.
		if (target.exists())
		    try {
				player.setDataSource(mURL);
	            player.prepareAsync();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
		    }
		else{
	        // Together with the delete in onDestroy, this keeps the temp file from outliving the
	        // screen unless a save has moved it.
	        target.deleteOnExit();
	        // The button is locked during the download so playback cannot start on an unprepared
	        // player.
	        mPlayButton.setClickable(false);
	        aq.download(mURL, target, new AjaxCallback<File>(){
	            public void callback(String url, File file, AjaxStatus status) {
	                // A null file means the download failed. It is only logged and the player
	                // stays unprepared, so the button stays locked.
	                if(file != null)
	               	 Log.v(TAG,"FILE="+status);
	                else
	               	 Log.v(TAG,"FILEFAILED="+status);
	                if(file != null){
			            try {
			            	player.setDataSource(url);
				            player.prepareAsync();
						} catch (IllegalArgumentException e) {
							e.printStackTrace();
						} catch (IllegalStateException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
					    }                 
	                }
	                else{
	                	Log.v(TAG,"FILEFAILED="+status);
	                }
	               }});
	    }
	}
	protected void onPause() {
        super.onPause();
        // Releasing here frees the player whenever the screen leaves the foreground; onResume
        // rebuilds it.
        resetPlayer();
    }
	/**
	 * The player is released and set to null. Every later use must recreate it first, as onResume,
	 * preparePlayer and onClick do.
	 */
	public void resetPlayer(){
        if(player!=null){
	        // stop() is called only while playing, and release() is valid in any state.
	        if(player.isPlaying())
	            player.stop();
			player.release();
			player=null;
        }

	}
    protected void onStop() {
        super.onStop();
    }
    /**
     * onPause released the player, so here it is rebuilt, its listeners reattached and it is
     * prepared again. The play button stays unclickable until onPrepared. On the first start the
     * player is still there, as initScreen has prepared it already.
     */
    protected void onResume() {
    	if (player==null){
    		player=new MediaPlayer();
	    	mPlayButton.setClickable(false);
	    	mPlayButton.setBackgroundResource(R.drawable.play);
			player.setOnCompletionListener(this);
			player.setOnPreparedListener(this);
	        preparePlayer();
    	}
    	super.onResume();
    }
    protected void onDestroy() {
		super.onDestroy();
        resetPlayer();
		mAdView.destroy();
		// After a save, target names a temp path that has been moved away, so this delete finds
		// nothing and the saved copy in the public folder stays.
		if (target != null)
			target.delete();
    }
    protected Dialog onCreateDialog(int id) {
        if (id == CONTEXT_MENU_ID) {
            return iconContextMenu.createMenu(getString(R.string.setas_menu));
        } 

        
        return super.onCreateDialog(id);
    }
	@Override
	public void onClick(View v) {
		if(v==mPlayButton){
	        ConnectionDetector cd=new ConnectionDetector(getApplicationContext());
	        // Every tap, a stop included, needs a connection; without one only the alert appears
	        // and the player is left as it is.
	        isInternetPresent=cd.isConnectingToInternet();
	        if(isInternetPresent){
		    	// A quick-action item released the player: rebuild and prepare it, and onPrepared
		    	// plays it. Pausing and seeking to 0 acts as a stop but keeps the player prepared,
		    	// so the next tap can start() without preparing again.
		    	if(player==null){
		    		mPlayButton.setClickable(false);
		    		player=new MediaPlayer();
		    		player.setOnCompletionListener(this);
		    		player.setOnPreparedListener(this);
		    		preparePlayer();
		    	}else if(player.isPlaying()){
		    		player.pause();
		    		player.seekTo(0);
		    		mPlayButton.setBackgroundResource(R.drawable.play);
		    	}else{
		    		mPlayButton.setBackgroundResource(R.drawable.stop);
		    		player.start();
		    	}
	        }
	        else{
		    	showAlertDialog(QuoteDetail.this,"Can't Connect To Servers","Please Try Again.", false);
	        }
		}
	}
	@Override
	public void onCompletion(MediaPlayer mp) {
		// After completion the player stays prepared, so the next tap reaches start(), which
		// replays from the beginning.
		mPlayButton.setBackgroundResource(R.drawable.play);
	}
	@Override
	public void onPrepared(MediaPlayer mp) {
	    // Playback starts as soon as preparation finishes, so opening the screen, or tapping play
	    // on a released player, plays without a second tap.
	    mp.start();
		mPlayButton.setBackgroundResource(R.drawable.stop);
	    mPlayButton.setClickable(true);
        mProgressBar.setVisibility(View.GONE);
	}
	@Override
	public void onBannerLoaded(MoPubView banner) {
        // The flipper changes only while isVisible is set and the flipper is on screen: a loaded
        // banner shows child 0 and a failed one shows child 1.
        if (isVisible) {
            if (VF.isShown()) {        	
	        	VF = (ViewFlipper) findViewById(R.id.ViewFlipper01);
	            VF.setDisplayedChild(0);
	        }
        }
	}
	@Override
	public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {
	    if (isVisible) {
	        if (VF.isShown()) {        	
	        	VF = (ViewFlipper) findViewById(R.id.ViewFlipper01);
	            VF.setDisplayedChild(1);
	        }
	    }
	}
	@Override
	public void onBannerClicked(MoPubView banner) {
	}
	@Override
	public void onBannerCollapsed(MoPubView banner) {
	}
	@Override
	public void onBannerExpanded(MoPubView banner) {
	}
}
