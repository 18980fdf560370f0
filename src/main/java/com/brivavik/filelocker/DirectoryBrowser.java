/*
 * An Android list activity that browses a folder, shows its entries under four tabs (all files,
 * documents, locked, unlocked) and locks or unlocks chosen files with a password. setCurrentFolder
 * is the central path: it records history, sets the title and up button, puts a please-wait
 * placeholder in the adapter and starts FolderReader, whose producer lists and filters the folder
 * by tab and whose consumer inserts rows before the placeholder. Locking and unlocking fill
 * selectedItems, show one of three OkCancelDialog subclasses, then run a Job that processes the
 * files and, in finalization, swaps each row for one wrapping the new file and schedules a media
 * rescan. currentPassword is shared by the dialogs and row rendering and is cleared on resume. The
 * folder and tab are saved in preferences on destroy and restored by performIntent unless the
 * intent overrides them.
 */
package com.brivavik.filelocker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.brivavik.Job;
import com.brivavik.ListActivityExt;
import com.brivavik.MessageException;
import com.brivavik.MsgBox;
import com.brivavik.OkCancelDialog;
import com.brivavik.ProducerConsumer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.CopyOnWriteArraySet;

public class DirectoryBrowser extends ListActivityExt {
	private static final String tabAllFiles = "All files";
	private static final String tabDocuments = "Documents";
	private static final String tabLocked = "Locked";
	private static final String tabUnlocked = "Unlocked";
	private Button upFolderButton;
	private Button passwordButton;
	private Button lockButton;
	private Button unlockButton;
	private CheckBox selectAllCheck;
	private TabHost tabHost;
	private ListView itemsList;
	private Toast recentToast;
	/**
	 * Folders shown before the current one; setCurrentFolder pushes the folder being left, and the
	 * back key pops it.
	 */
	private Stack<File> folderHistory = new Stack<File>();
	private File currentFolder;
	private ArrayAdapter<FileItem> adapter;
	private ColorStateList defaultTextColors;

	/**
	 * Items the next lock or unlock acts on; filled just before a dialog shows and read by the Job
	 * both on its worker and in finalization.
	 */
	private List<FileItem> selectedItems = new ArrayList<FileItem>();
	/**
	 * File to open once it is usable; openFile clears it on use, and unlockItems redirects it to
	 * the unlocked file so MediaReceiver can open that after the scanner runs.
	 */
	private File fileToOpen;
	private FileItem contextFileItem;
	/**
	 * Empty means no password; it prefills every dialog and, when non-empty, lets assignFileToView
	 * show decoded names of locked files.
	 */
	private String currentPassword = "";
	private MediaReceiver mediaReceiver; 
	
	/**
	 * Asks for the new password twice; OK is enabled only when both fields match and are
	 * non-empty, so "abc"/"abc" enables it while "abc"/"ab" or "" and "" do not.
	 */
	final OkCancelDialog encodeDialog = new OkCancelDialog(this, R.layout.encode_dialog, "Lock files", R.drawable.lock_btn, "Lock") {
		EditText passwordEdit;
		EditText confirmPasswordEdit;
	
		// One watcher is attached to both edits, so a change in either field rechecks the pair.
		public void onPrepare() {
			super.onPrepare();

			passwordEdit = (EditText) findViewById(R.id.passwordEdit);
			confirmPasswordEdit = (EditText) findViewById(R.id.confirmPasswordEdit);
			
			TextWatcher watcher = new TextWatcher() {
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}
				public void afterTextChanged(Editable s) {
					checkPassword();
				}
			};
			
			passwordEdit.addTextChangedListener(watcher);
			confirmPasswordEdit.addTextChangedListener(watcher);
		}


		// The confirm field is always cleared, so even a remembered password has to be retyped
		// before OK enables.
		protected void onInitialize() {
			super.onInitialize();
			
			passwordEdit.setText(currentPassword);
			confirmPasswordEdit.setText("");
			checkPassword();
			passwordEdit.requestFocus();
		}
		
		private void checkPassword() {
			String s1 = passwordEdit.getText().toString();
			String s2 = confirmPasswordEdit.getText().toString();
			getOKButton().setEnabled(s1.length() > 0 && s1.equals(s2));
		}
		
		// lockItems works on selectedItems as they stood when the dialog was opened.
		protected void onAccept() {
			lockItems(passwordEdit.getText().toString());
		}
	};
	
	/**
	 * Takes a single password plus a short-time checkbox that starts checked; OK is enabled
	 * whenever the field is non-empty.
	 */
	final OkCancelDialog decodeDialog = new OkCancelDialog(this, R.layout.decode_dialog, "Unlock files", R.drawable.unlock_btn, "Unlock") {
		EditText passwordEdit;
		CheckBox forShortTimeCheck;
	
		public void onPrepare() {
			super.onPrepare();

			passwordEdit = (EditText) findViewById(R.id.passwordEdit);
			forShortTimeCheck = (CheckBox) findViewById(R.id.forShortTimeCheck);
			
			TextWatcher watcher = new TextWatcher() {
				public void onTextChanged(CharSequence s, int start, int before,int count) {
				}
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}
				public void afterTextChanged(Editable s) {
					String s1 = passwordEdit.getText().toString();
					getOKButton().setEnabled(s1.length() > 0);
				}
			};
			
			passwordEdit.addTextChangedListener(watcher);
		}
		

		protected void onInitialize() {
			super.onInitialize();
			
			passwordEdit.setText(currentPassword);
			forShortTimeCheck.setChecked(true);
			// Sets the OK state directly from currentPassword, which is what the field now holds.
			getOKButton().setEnabled(currentPassword.length() > 0);
			passwordEdit.requestFocus();
		}


		protected void onAccept() {
			unlockItems(passwordEdit.getText().toString(), forShortTimeCheck.isChecked());
		}
	};
	
	/**
	 * Sets currentPassword; the OK button reads "Set" for non-empty text and "Clear" for empty
	 * text, so accepting an empty field removes the password.
	 */
	final OkCancelDialog passwordDialog = new OkCancelDialog(this, R.layout.password_dialog, "Use password", R.drawable.password_btn) {
		EditText passwordEdit;
	
		protected void onPrepare() {
			super.onPrepare();

			passwordEdit = (EditText) findViewById(R.id.passwordEdit);
			
			TextWatcher watcher = new TextWatcher() {
				public void onTextChanged(CharSequence s, int start, int before,int count) {
				}
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}
				public void afterTextChanged(Editable s) {
					getOKButton().setText(passwordEdit.getText().toString().length() > 0 ? "Set" : "Clear");
				}
			};
			
			passwordEdit.addTextChangedListener(watcher);
		}
		

		protected void onInitialize() {
			super.onInitialize();
			
			passwordEdit.setText(currentPassword);
			getOKButton().setText(currentPassword.length() > 0 ? "Set" : "Clear");
			passwordEdit.requestFocus();
		}


		protected void onAccept() {
			currentPassword = passwordEdit.getText().toString();
			// Re-renders the rows so locked file names switch between decoded and stored form.
			refreshFolder();
		}
	};
	

    /** Called when the activity is first created. */
    @Override
	public void onCreate(Bundle savedInstanceState) {
        // Order matters: the tab listener is attached before performIntent, whose setCurrentTab
        // fires refreshFolder while currentFolder is still null, so nothing loads until
        // setCurrentFolder runs; the adapter must be set first because setCurrentFolder clears and
        // fills it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
        ads();
        
        mediaReceiver = new MediaReceiver();
        selectAllCheck = (CheckBox)findViewById(R.id.selectAllCheck);
        upFolderButton = (Button)findViewById(R.id.upFolderButton);
        passwordButton = (Button)findViewById(R.id.passwordButton);
        lockButton = (Button)findViewById(R.id.lockButton);
        unlockButton = (Button)findViewById(R.id.unlockButton);
        itemsList = getListView();
        
        tabHost = (TabHost)findViewById(R.id.tabhost); 
        tabHost.setup();
        addTab(tabAllFiles, R.drawable.files_tab);
        addTab(tabDocuments, R.drawable.documents_tab);
        addTab(tabLocked, R.drawable.lock_tab);
        addTab(tabUnlocked, R.drawable.key_tab);

        // Each tab filters the folder differently and the up-button rule depends on the tab, so a
        // tab switch reloads the listing.
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				refreshFolder();
			}
        });
        
        selectAllCheck.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				selectAllClick();
			}
        });
        
        upFolderButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// getParentFile is null at the filesystem root; setCurrentFolder disables the
				// button in that case.
				setCurrentFolder(currentFolder.getParentFile());
			}
        });
        
        passwordButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				passwordDialog.show();
			}
        });
        
        lockButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				lockCheckedFiles();
			}
        });
        
        unlockButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				unlockCheckedFiles();
			}
        });
        

		adapter = new MyAdapter();
		itemsList.setFastScrollEnabled(true);
		setListAdapter(adapter);
		
		// Long-pressing a row opens the file menu built in onCreateContextMenu.
		registerForContextMenu(itemsList);
		
        performIntent(getIntent());
    }


	/**
	 * Adds a banner AdView to the adsContainer layout and sends a generic ad request.
	 */
	private void ads() {
		// Create the adView
        AdView adView = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID");

        // Lookup the ads container
        LinearLayout layout = (LinearLayout)findViewById(R.id.adsContainer);

        // Add the adView to it
        layout.addView(adView);

        // Initiate a generic request to load it with an ad
        AdRequest req = new AdRequest();
        adView.loadAd(req);
	}
    

    
	/**
	 * Re-applies tab and folder selection when the running activity receives another intent.
	 */
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		performIntent(intent);
	}


	/**
	 * Tab defaults to the saved index (0 if none); the four VIEW actions override it with indices
	 * that follow the addTab order. Folder comes from the "folder" extra, then the saved path, and
	 * falls back to external storage for null or ".". Example: VIEW_LOCKED with no extras gives
	 * tab 2 and the last saved folder.
	 */
	private void performIntent(Intent intent) {
    	SharedPreferences prefs = getPrefs(this, MODE_PRIVATE);
		
    	int tab = prefs.getInt("currentTab", 0);
    	if (intent.getAction().equals("com.brivavik.filelocker.VIEW_ALL")) tab = 0;
    	if (intent.getAction().equals("com.brivavik.filelocker.VIEW_DOCUMENTS")) tab = 1;
    	if (intent.getAction().equals("com.brivavik.filelocker.VIEW_LOCKED")) tab = 2;
    	if (intent.getAction().equals("com.brivavik.filelocker.VIEW_UNLOCKED")) tab = 3;
    	// Switching tabs here triggers refreshFolder on the old folder, and setCurrentFolder below
    	// then loads the chosen one.
    	tabHost.setCurrentTab(tab);
		
		String folder = intent.getExtras() == null ? null : intent.getExtras().getString("folder");
		if (folder == null) folder = prefs.getString("currentFolder", null);
		File f = folder == null || folder.equals(".") ? Environment.getExternalStorageDirectory() : new File(folder);

		setCurrentFolder(f);
	}
	
	/**
	 * Persists folder and tab for performIntent; currentFolder is set during onCreate, so it is
	 * non-null here.
	 */
	protected void onDestroy() {
		SharedPreferences.Editor prefs = getPrefs(this, MODE_PRIVATE).edit(); 
		prefs.putString("currentFolder", currentFolder.getAbsolutePath());
		prefs.putInt("currentTab", tabHost.getCurrentTab());
		prefs.commit();
		
		super.onDestroy();
	}
	
	/**
	 * The password is dropped every time the activity returns to the foreground, hiding decoded
	 * names; a refresh happens only if a password was actually set.
	 */
	protected void onResume() {
		super.onResume();
		if (currentPassword.length() > 0){
			currentPassword = "";
			refreshFolder();
		}
		
		// Register receiver for media scanner completion
		IntentFilter ifilter = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_FINISHED);
		// Scanner-finished broadcasts carry a file URI, so the filter needs the "file" scheme to
		// match them.
		ifilter.addDataScheme("file");
		// Registered here and unregistered in onPause, so a pending file can only open while the
		// activity is visible.
		registerReceiver(mediaReceiver, ifilter);
	}

	
	protected void onPause() {
		unregisterReceiver(mediaReceiver);
		
		super.onPause();
	}

	/**
	 * Tab tag and caption are the same string and every tab shares R.id.tabcontent, so one list
	 * serves all tabs; the rest of the code identifies tabs by index.
	 */
	private void addTab(String caption, int image) {
		TabHost.TabSpec ts = tabHost.newTabSpec(caption);
		ts.setIndicator(caption, getResources().getDrawable(image));
        ts.setContent(R.id.tabcontent);
        tabHost.addTab(ts);
	}

	
	/**
	 * One named preferences file, with the caller choosing the mode; static so other components
	 * can read the same settings.
	 */
	public static SharedPreferences getPrefs(Context context, int mode) {
		final String sharedPreferencesName = "com.brivavik.filelocker_preferences";
		return context.getSharedPreferences(sharedPreferencesName, mode);
	}
	
	/**
	 * The placeholder row is left as inflated. The tag set here is what the row's icon and lock
	 * click listeners read back, and the default text colours are captured once from the first row
	 * so they can be restored after a row was drawn red.
	 */
	private void assignFileToView(FileItem fileItem, View valueView) {
		if (fileItem.isPleaseWait()) return;
		
		TextView tv = (TextView)valueView.findViewById(R.id.row_tv);
		ImageView iconCheck = (ImageView)valueView.findViewById(R.id.row_check);
		ImageView icon = (ImageView)valueView.findViewById(R.id.row_icon);
		ImageView iconLock = (ImageView)valueView.findViewById(R.id.row_lock);
		File file = fileItem.getFile();
		valueView.setTag(fileItem);
		iconCheck.setVisibility(fileItem.isChecked() ? View.VISIBLE : View.INVISIBLE);
		
		if (defaultTextColors == null) defaultTextColors = tv.getTextColors(); 
		tv.setText(fileItem.toString());
		if (file.isDirectory()) {
			iconLock.setVisibility(View.INVISIBLE);
			tv.setTextColor(defaultTextColors);
			
		} else {
			iconLock.setVisibility(View.VISIBLE);
			if (fileItem.isLocked()) {
				iconLock.setImageResource(R.drawable.lock);
				tv.setTextColor(Color.RED);
				
				// With a password set, the locked name is decoded by a Coder built from it; a null
				// result keeps the stored name and a MessageException shows its message instead.
				if (currentPassword.length() > 0) {
					try {
						Coder coder = new Coder(currentPassword);
						String decodedName = fileItem.getDecodedName(coder); 
						if (decodedName != null) tv.setText(decodedName);
					} catch (MessageException e) {
						tv.setText(e.getMessage(this));
					}
				}
				
			} else {
				// Unlocked files that have an info file show the key icon, others the open-lock
				// icon.
				iconLock.setImageResource(fileItem.isInfo() ? R.drawable.key : R.drawable.unlock);
				tv.setTextColor(defaultTextColors);
			}
		}
		
		if (file.isDirectory()) icon.setImageResource(R.drawable.folder); else icon.setImageResource(R.drawable.document);
	}

	/**
	 * Folders navigate; a locked file is remembered in fileToOpen before the unlock dialog so it
	 * opens after unlocking, and an unlocked file opens at once.
	 */
	protected void onListItemClick(ListView l, View v, int position, long id) {
		FileItem fileItem = adapter.getItem(position);
		if (fileItem.isPleaseWait()) return;
		File file = fileItem.getFile();
		if (file.isDirectory()) setCurrentFolder(file); else {
			fileToOpen = file;
			if (Coder.isLocked(file)) toggleLockItem(fileItem); else openFile();
		}
	}	


	/**
	 * One-shot: fileToOpen is cleared before anything else so a later scanner broadcast cannot
	 * reopen the file. The MIME type comes from the text after the last dot in the path, e.g.
	 * "/sdcard/a.pdf" gives "pdf" and then "application/pdf"; with no dot or no known type nothing
	 * happens.
	 */
	private void openFile() {
		if (fileToOpen != null) {
			File file = fileToOpen;
			fileToOpen = null;
			if (!file.exists()) return;
			String ext = file.getAbsolutePath();
			
			int i = ext.lastIndexOf('.');
			if (i >= 0) {
				ext = ext.substring(i + 1);

				ext = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
				if (ext != null) {
					Toast.makeText(DirectoryBrowser.this, file.getName() + " opening...", Toast.LENGTH_SHORT).show();

					Intent intent = new Intent(Intent.ACTION_VIEW);
					try {
						intent.setDataAndType(Uri.fromFile(file), ext);
						startActivity(intent);
					} catch (Exception e) {
						// try open any
						i = ext.indexOf('/');
						if (i >= 0) ext = ext.substring(0, i + 1) + '*';
						intent.setDataAndType(Uri.fromFile(file), ext);
						try {
							startActivity(intent);
						} catch (Exception e1) {
							MsgBox.show(DirectoryBrowser.this, e1);
						}
					}
				}
			}
		}
	}

	
	/**
	 * Replaces the selection with this one item; locked items go to the unlock dialog, others
	 * through encodeDialog().
	 */
	private void toggleLockItem(FileItem fileItem) {
		selectedItems.clear();
		selectedItems.add(fileItem);
		
		if (fileItem.isLocked()) decodeDialog.show(); else encodeDialog();
	}

	
	/**
	 * Shows the password dialog if any selected item is not an info item; if every item is,
	 * lockItems runs immediately with a null password.
	 */
	private void encodeDialog() {
		for (FileItem it : selectedItems) if (!it.isInfo()) {
			encodeDialog.show();
			return;
		}
		
		lockItems(null);
	}


	/**
	 * Collects checked items that are not locked; locked ones are skipped.
	 */
	private void lockCheckedFiles() {
		selectedItems.clear();

		for (int i = 0; i < adapter.getCount(); i++) {
			FileItem it = adapter.getItem(i); 
			if (it.isChecked() && !it.isLocked()) selectedItems.add(it);
		}
		
		encodeDialog();
	}
	
	/**
	 * Collects checked items that are locked; the dialog is shown even when none qualify.
	 */
	private void unlockCheckedFiles() {
		selectedItems.clear();

		for (int i = 0; i < adapter.getCount(); i++) {
			FileItem it = adapter.getItem(i); 
			if (it.isChecked() && it.isLocked()) selectedItems.add(it);
		}
		
		decodeDialog.show();
	}

	/**
	 * Iterates backward so removing an entry does not shift indices still to be visited.
	 * encodedName is "" when the encodeName preference is on (default) and null otherwise;
	 * encodePartially also defaults to true.
	 */
	private void lockItems(String pwd) {
		for (int i = selectedItems.size(); --i >= 0; ) {
			if (selectedItems.get(i).getFile() == null) selectedItems.remove(i);
		}
		
		getProgressDialog().prepare(R.string.filesLocking, selectedItems.size());
		SharedPreferences pref = getPrefs(this, MODE_WORLD_READABLE);
		final FileItem.Info infoCfg = new FileItem.Info();
		infoCfg.encodedName = pref.getBoolean("encodeName", true) ? "" : null;
		infoCfg.encodePartially = pref.getBoolean("encodePartially", true);
		infoCfg.password = pwd;
		// The stored unlocked-file count is decremented for each item whose lockFile returns true,
		// e.g. 3 with two successful locks becomes 1, then the notification is refreshed.
		new Job() {
			protected void run() throws MessageException {
				int n = FileItem.getUnlockedFiles(DirectoryBrowser.this);
				for (int i = 0; i < selectedItems.size(); i++) {
					getProgressDialog().setValue(i);
					if(selectedItems.get(i).lockFile(infoCfg)) n--;
				}
				
				FileItem.setUnlockedFiles(DirectoryBrowser.this, n);
				
				BootReceiver.updateNotification(DirectoryBrowser.this, true);
			}
			
			// Only items still in the adapter and with a new file are replaced, at the same index,
			// and a rescan is requested for the storage root holding the old file.
			protected void finalization() {
				for (FileItem item : selectedItems) {
					int idx = adapter.getPosition(item);
					if (idx >= 0 && item.getNewFile() != null) {
						resyncMediaScan(item.getFile(), false);
						
						adapter.remove(item);
						adapter.insert(new FileItem(item.getNewFile()), idx);
					}
				}
				
				updateSelectAllState();
			}
		}.start(this);
	}
	
	/**
	 * Drops entries that are not locked, iterating backward for the same index reason as
	 * lockItems; one Coder serves every file.
	 */
	private void unlockItems(String pwd, final boolean forShortTime) {
		for (int i = selectedItems.size(); --i >= 0; ) {
			if (!selectedItems.get(i).isLocked()) selectedItems.remove(i);
		}
		
		getProgressDialog().prepare(R.string.filesUnlocking, selectedItems.size());
		final Coder coder = new Coder(pwd);
		new Job() {
			// The count grows by one per processed item, but it and the notification are saved
			// only for a short-time unlock.
			protected void run() throws MessageException {
				int n = FileItem.getUnlockedFiles(DirectoryBrowser.this);
				for (int i = 0; i < selectedItems.size(); i++) {
					getProgressDialog().setValue(i);
					selectedItems.get(i).unlockFile(coder, forShortTime);
					n++;
				}
				
				if (forShortTime) {
					FileItem.setUnlockedFiles(DirectoryBrowser.this, n);
					BootReceiver.updateNotification(DirectoryBrowser.this, true);
				}
			}
			
			// When a file is waiting to be opened, it is redirected to the new unlocked file and
			// its rescan is flagged instant, so MediaReceiver opens it soon after the scanner
			// finishes.
			protected void finalization() {
			    if (fileToOpen != null) {
			        Toast.makeText(DirectoryBrowser.this, R.string.waitingForScanner, Toast.LENGTH_LONG).show();
			    }
				for (FileItem item : selectedItems) {
					int idx = adapter.getPosition(item);
					if (idx >= 0 && item.getNewFile() != null){
						if (fileToOpen != null) fileToOpen = item.getNewFile();
						resyncMediaScan(item.getNewFile(), fileToOpen != null);
						adapter.remove(item);
						FileItem newItem = new FileItem(item.getNewFile());
						// Keeps the insert index within 0..count after the remove.
						if (idx > adapter.getCount()) idx = adapter.getCount();
						adapter.insert(newItem, idx);
					}
				}
				
				updateSelectAllState();
			}
		}.start(this);
	}
	
	
	/**
	 * Directories cannot be checked; a toggle redraws the rows and updates the select-all checkbox
	 * and buttons.
	 */
	private void checkItem(FileItem fileItem) {
		if (fileItem.isFile()) {
			fileItem.setChecked(!fileItem.isChecked());
			adapter.notifyDataSetChanged();
			updateSelectAllState();
		}
	}
	
	
	/**
	 * Cycles the selection. For a mix of locked and unlocked files starting unchecked, the clicks
	 * give locked only, then unlocked only, then all, then none, because each state matches
	 * exactly one branch below. With only unlocked files it alternates between all and none.
	 */
	private void selectAllClick() {
		int i = adapter.getCount();
		boolean exists = false;
		boolean checkedLocked = false;
		boolean checkedUnlocked = false;
		boolean uncheckedLocked = false;
		boolean uncheckedUnlocked = false;
		
		while (--i >= 0) {
			FileItem fileItem = adapter.getItem(i);
			if (fileItem.isFile()){
				exists = true;
				if (fileItem.isChecked()){
					if (fileItem.isLocked()) checkedLocked  = true; else checkedUnlocked = true;
				}
				else {
					if (fileItem.isLocked()) uncheckedLocked  = true; else uncheckedUnlocked = true;
				}
			}
		}

		boolean selectLocked = false;
		boolean selectUnlocked = false;
		String message = "All files unselected";
		if (exists) {
			if (!checkedLocked && uncheckedLocked && !checkedUnlocked) {
				selectLocked = true;
				selectUnlocked = false;
				message = "Locked files selected";
				
			} else if (checkedLocked && !uncheckedLocked && !checkedUnlocked && uncheckedUnlocked) {
				selectLocked = false;
				selectUnlocked = true;
				message = "Unlocked files selected";
				
			} else if (checkedLocked && uncheckedLocked && !checkedUnlocked) {
				selectLocked = true;
				selectUnlocked = false;
				message = "Locked files selected";
				
			} else if (checkedUnlocked && uncheckedUnlocked && !checkedLocked) {
				selectLocked = false;
				selectUnlocked = true;
				message = "Unlocked files selected";

			} else if (uncheckedLocked || uncheckedUnlocked) {
				selectLocked = true;
				selectUnlocked = true;
				message = "All files selected";
			} 
			
			// Cancelling the previous toast keeps rapid clicks from queueing messages.
			if (message != null) {
				if (recentToast != null) recentToast.cancel();
				recentToast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
				recentToast.show();
			}
			
			for (i = 0; i < adapter.getCount(); i++) {
				FileItem fileItem = adapter.getItem(i);
				if (fileItem.isFile()) fileItem.setChecked(fileItem.isLocked() ? selectLocked : selectUnlocked);
			}
			
			updateSelectAllState();
			adapter.notifyDataSetChanged();
		}
	}
	
	
	/**
	 * The checkbox is enabled when the list holds any file and checked when no file is unchecked;
	 * Lock needs a checked unlocked file and Unlock a checked locked one.
	 */
	private void updateSelectAllState(){
		int i = adapter.getCount();
		boolean exists = false;
		boolean uncheckedAny  = false;
		boolean checkedAnyLocked  = false;
		boolean checkedAnyUnlocked  = false;
		
		while (--i >= 0) {
			FileItem fileItem = adapter.getItem(i);
			if (fileItem.isFile()){
				exists = true;
				if (fileItem.isChecked()){
					if (fileItem.isLocked()) checkedAnyLocked  = true; else checkedAnyUnlocked = true;
				}
				else uncheckedAny = true;
			}
		}

		selectAllCheck.setEnabled(exists);
		selectAllCheck.setChecked(!uncheckedAny);
		
		lockButton.setEnabled(checkedAnyUnlocked);
		unlockButton.setEnabled(checkedAnyLocked);
	}

	/**
	 * BootReceiver.checkUnlocked runs off the UI thread, so the "none found" toast is posted back
	 * through runOnUiThread.
	 */
	private void scanForUnlockedFiles() {
		Toast.makeText(this, "Looking for unlocked files has started...", Toast.LENGTH_SHORT).show();
		
		new Thread() {
			public void run() {
				if (!BootReceiver.checkUnlocked(DirectoryBrowser.this)) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(DirectoryBrowser.this, "There are not unlocked files.", Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}.start();
	}
	
	// Options menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The scan item appears only when the unlockedNotification preference is on (default
		// true).
		MenuItem mi = menu.findItem(R.id.scanUnlockedItem);
		mi.setVisible(getPrefs(this, MODE_WORLD_READABLE).getBoolean("unlockedNotification", true));
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Every handled item is still passed on to the superclass.
		switch (item.getItemId()) {
			case R.id.testItem:
				test();
				break;
			case R.id.refreshItem:
				refreshFolder();
				break;
			case R.id.scanUnlockedItem:
				scanForUnlockedFiles();
				break;
			case R.id.preferencesItem:
	            Intent intent = new Intent();
	            intent.setClass(this, LockerPreferenceActivity.class);
	            startActivity(intent);
	            break;
			case R.id.exitItem:
				finish();
				break;
		}

		return super.onMenuItemSelected(featureId, item);
	}

	
	// Context menu for each file 
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		if (menuInfo instanceof AdapterView.AdapterContextMenuInfo) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
			contextFileItem = adapter.getItem(info.position);

			File file = contextFileItem.getFile(); 
			if (file.isFile()) {
				if (Coder.isLocked(file)) getMenuInflater().inflate(R.menu.locked_menu, menu);
				else getMenuInflater().inflate(R.menu.unlocked_menu, menu);
				
				menu.findItem(contextFileItem.isChecked() ? R.id.fileCheck : R.id.fileUncheck).setVisible(false);
			}
		}
	}
	
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Check and uncheck both toggle; "unlock and open" sets fileToOpen before toggling so the
		// file opens once unlocked.
		switch (item.getItemId()) {
			case R.id.fileCheck:
			case R.id.fileUncheck:
				checkItem(contextFileItem);
				break;
				
			case R.id.unlockItem:
			case R.id.lockItem:
				toggleLockItem(contextFileItem);
				break;
				
			case R.id.unlockOpenItem:
				fileToOpen = contextFileItem.getFile();
				toggleLockItem(contextFileItem);
				break;
				
			case R.id.openItem:
				fileToOpen = contextFileItem.getFile();
				openFile();
				break;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Storage roots awaiting a rescan; the flushing runnable sets it to null and resyncMediaScan
	 * recreates it.
	 */
	private Set<File> mediaForScanning = new CopyOnWriteArraySet<File>();
	private boolean instantScanning;

	/**
	 * Walks up from the file to the first ancestor holding a DCIM directory, e.g.
	 * /mnt/sdcard/Docs/a.txt gives /mnt/sdcard when /mnt/sdcard/DCIM exists, and returns null when
	 * no ancestor has one.
	 */
	private static File getSDCard(File file) {
		for (; file != null; file = file.getParentFile()) {
			File dcim = new File(file, "DCIM");
			if (dcim.exists() && dcim.isDirectory())  break;
		}
		
		return file;
	}
	
	private int mediaCounter;
	/**
	 * Debounce: each call bumps mediaCounter and posts a delayed runnable, and only the runnable
	 * whose count matches the latest one sends ACTION_MEDIA_MOUNTED for every collected root.
	 * Three calls within the delay mean runnables 1 and 2 see counter 3 and do nothing. Once an
	 * instant request is pending, the delay is 100 ms instead of 2000.
	 */
	private void resyncMediaScan(final File file, final boolean instant) {
		if (instant) instantScanning = true;  
		
		final File sdCard = getSDCard(file);
		if (sdCard == null) return;
		
		if (mediaForScanning == null) mediaForScanning = new CopyOnWriteArraySet<File>();
		mediaForScanning.add(sdCard);
		final int cnt = ++mediaCounter;
		new Handler().postDelayed(new Runnable() {
			public void run() {
				// Set on every delayed run, including ones that do not flush.
				BootReceiver.eatMediaScanner = true;
		    	if (cnt == mediaCounter) {
					instantScanning = false;
					Set<File> files = mediaForScanning;
					mediaForScanning = null;
		    		for (File f : files) sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,Uri.fromFile(f)));
		    		return;
		    	}
			}
		}, instantScanning ? 100 : 2000);
    }

	/**
	 * Opens the pending file when a media scan finishes; openFile does nothing when no file is
	 * pending.
	 */
	class MediaReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            openFile();
        }
    }

	/**
	 * Back first walks folder history. setCurrentFolder pushes the folder being left, so entries
	 * above the pre-call size are popped; e.g. history [A] on B pops A, pushes B, then pops it,
	 * leaving an empty stack. With no history, the first press only warns and the second reaches
	 * the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (!folderHistory.isEmpty()) {
				File f = folderHistory.pop();
				
			    int n = folderHistory.size();
				setCurrentFolder(f);
				while (n < folderHistory.size()) folderHistory.pop();
				
				return true;
				
			} else if (!backExit) {
				backExit = true;
				Toast.makeText(this, "Press key again to exit application", Toast.LENGTH_SHORT).show();
				return true;
			}
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	boolean backExit;
	/**
	 * Climbs to the nearest existing ancestor. The title is relative to external storage, e.g.
	 * "/mnt/sdcard/Docs" under root "/mnt/sdcard" shows "Docs", while the root itself shows its
	 * full path. Only the all-files tab allows going above the storage root.
	 */
	private void setCurrentFolder(File folder){
		for (; !folder.exists(); folder = folder.getParentFile());
		
		backExit = false;
		if (currentFolder != null && !currentFolder.equals(folder)) folderHistory.push(currentFolder);
		currentFolder = folder;

		String root = Environment.getExternalStorageDirectory().getAbsolutePath();
		String s = currentFolder.getAbsolutePath();
		boolean belowRoot = s.startsWith(root) && s.length() > root.length();
		if (belowRoot) s = s.substring(root.length() + 1);
		setTitle(s);
		
		switch(tabHost.getCurrentTab()){
			case 0: // files
				upFolderButton.setEnabled(currentFolder.getParentFile() != null);
				break;
			case 1: // documents
				upFolderButton.setEnabled(currentFolder.getParentFile() != null && belowRoot);
				break;
			case 2: // locked
				upFolderButton.setEnabled(currentFolder.getParentFile() != null && belowRoot);
				break;
			case 3: // unlocked
				upFolderButton.setEnabled(currentFolder.getParentFile() != null && belowRoot);
				break;
		}
		
		// The placeholder stays last: the consumer inserts before it and finish removes it.
		adapter.clear();
		adapter.add(FileItem.pleaseWait);

		// The all-files tab reads through runInThread; the filtering tabs call run.
		if (tabHost.getCurrentTab() == 0) folderReader.runInThread(); else folderReader.run();
	}

	/**
	 * Guards the calls made during onCreate before any folder is set.
	 */
	private void refreshFolder(){
		if (currentFolder != null) setCurrentFolder(currentFolder);
	}

	private FolderReader folderReader = new FolderReader(this);
	
	/**
	 * Reuses convertView only when its id equals the chosen layout id; otherwise it inflates a
	 * fresh row and wires the icon to check and the lock icon to lock or unlock. The listeners
	 * read the item from the view tag, so they always act on the row's current item.
	 */
	class MyAdapter extends ArrayAdapter<FileItem> {
		public MyAdapter() {
			super(DirectoryBrowser.this, R.layout.file_item);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			FileItem fileItem = getItem(position);
			int template = fileItem.isPleaseWait() ? R.layout.pleasewait_item : R.layout.file_item;
			
			final LinearLayout newView;
			if (convertView != null && convertView.getId() == template) newView = (LinearLayout)convertView;
			else{
				newView = new LinearLayout(getContext());
				getLayoutInflater().inflate(template, newView, true);

				if (!fileItem.isPleaseWait()){
					newView.findViewById(R.id.row_icon).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							checkItem((FileItem)newView.getTag());
						}
					});
			
					newView.findViewById(R.id.row_lock).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							toggleLockItem((FileItem)newView.getTag());
						}
					});
				}
			}
			
			assignFileToView(fileItem, newView);
			return newView;
        }
	}
	

	/**
	 * The producer lists currentFolder, sorts with FileItem.FileComparer, filters by tab and
	 * produces one item per entry; the consumer adds rows and finish clears the placeholder. Any
	 * Throwable during listing is turned into InterruptedException.
	 */
	class FolderReader extends ProducerConsumer<FileItem> {
		private final DirectoryBrowser browser;

		public FolderReader(DirectoryBrowser browser) {
			super(browser);
			this.browser = browser;
		}
		
		@Override
		protected void start() {
		}

		
		@Override
		protected void producer() throws InterruptedException {
			try {
				// The tab is read once, so the whole listing uses one filter even if the tab
				// changes mid-read.
				int currTab = browser.tabHost.getCurrentTab();
				File[] files = currentFolder.listFiles();
				if (files != null) {
					Arrays.sort(files, FileItem.FileComparer);
					
					for (File f : files) {
						if (f == null) continue;
						
						switch(currTab) {
							case 0:
								loadAllFiles(f);
								break;
							case 1:
								loadDocuments(f);
								break;
							case 2:
								loadLocked(f);
								break;
							case 3:
								loadUnlocked(f);
								break;
						}
					}
				}
			} catch (Throwable e) {
				throw new InterruptedException();
			}
		}


		/**
		 * A folder is shown only if it holds a document at some depth.
		 */
		private void loadDocuments(File f) throws InterruptedException {
			if (f.isDirectory()) {
				if (containDocs(f)) produce(new FileItem(f));
			} else if (isDoc(f)) produce(new FileItem(f));
		}


		/**
		 * Skips dot-folders; checks direct files before recursing so a shallow hit avoids
		 * descending. An unreadable listing or any exception counts as no documents.
		 */
		private boolean containDocs(File folder) {
			try {
				if (folder.getName().startsWith(".")) return false;
				File[] files = folder.listFiles();
				if (files == null) return false;

				for (File f : files) {
					if (!f.isDirectory() && isDoc(f)) return true;
				}
				
				for (File f : files) {
					if (f.isDirectory() && containDocs(f)) return true;
				}
			} catch (Throwable e) {
			}
			
			return false;
		}
		
		/**
		 * Case-insensitive suffix match against a fixed list of office, image, video, audio and
		 * PDF extensions.
		 */
		boolean isDoc(File f) {
			String n = f.getName().toLowerCase();
			return n.endsWith(".doc") || n.endsWith(".docx") 
				|| n.endsWith(".xls") || n.endsWith(".xlsx") 
				|| n.endsWith(".jpg") || n.endsWith(".bmp") 
				|| n.endsWith(".tif") || n.endsWith(".tiff") || n.endsWith(".png") 
				|| n.endsWith(".ppt") || n.endsWith(".pptx") 
				|| n.endsWith(".avi") || n.endsWith(".mpg") || n.endsWith(".mov") || n.endsWith(".mp4") || n.endsWith(".m4v") 
				|| n.endsWith(".mp3") || n.endsWith(".wav") || n.endsWith(".wma") 
				|| n.endsWith(".pdf");
		}


		/**
		 * Lists locked files and any folder containing one at some depth.
		 */
		private void loadLocked(File f) throws InterruptedException {
			if (f.isDirectory()) {
				if (containLocked(f)) produce(new FileItem(f));
			} else if (f.getName().toLowerCase().endsWith(Coder.lockExt)) produce(new FileItem(f));
		}
		
		
		/**
		 * Same search order and failure rules as containDocs, matching the lock extension.
		 */
		private boolean containLocked(File folder) {
			try {
				if (folder.getName().startsWith(".")) return false;
				File[] files = folder.listFiles();
				if (files == null) return false;
	
				for (File f : files) {
					if (!f.isDirectory() && f.getName().toLowerCase().endsWith(Coder.lockExt)) return true;
				}
	
				for (File f : files) {
					if (f.isDirectory() && containLocked(f)) return true;
				}
			} catch (Throwable e) {
			}
			
			return false;
		}

		
		/**
		 * For each info file the row shows the file it belongs to, the path with Coder.infoExt
		 * removed, e.g. "a.pdf" followed by that extension gives "a.pdf".
		 */
		private void loadUnlocked(File f) throws InterruptedException {
			if (f.isDirectory()) {
				if (containUnlocked(f)) produce(new FileItem(f));
			} else if (f.getName().toLowerCase().endsWith(Coder.infoExt)){
				String s = f.getAbsolutePath(); 
				produce(new FileItem(new File(s.substring(0, s.length() - Coder.infoExt.length()))));
			}
		}
		
		/**
		 * Same search order and failure rules as containDocs, matching the info extension.
		 */
		private boolean containUnlocked(File folder) {
			try {
				if (folder.getName().startsWith(".")) return false;
				File[] files = folder.listFiles();
				if (files == null) return false;
	
				for (File f : files) {
					if (!f.isDirectory() && f.getName().toLowerCase().endsWith(Coder.infoExt)) return true;
				}
				
				for (File f : files) {
					if (f.isDirectory() && containUnlocked(f)) return true;
				}
			} catch (Throwable e) {
			}
			
			return false;
		}

		
		/**
		 * Hides info files, listing everything else including folders.
		 */
		private void loadAllFiles(File f) throws InterruptedException {
			if (!Coder.isInfoExt(f)) produce(new FileItem(f));
		}
		

		@Override
		protected void consumer(FileItem fileItem) {
			// Inserts before the placeholder, which sits at count - 1.
			adapter.insert(fileItem, adapter.getCount() - 1);
		}

		@Override
		protected void finish() {
			adapter.remove(FileItem.pleaseWait);
			updateSelectAllState();
		}
		
		
	}
	

	/**
	 * Runs BootReceiver.checkUnlocked directly on the calling thread for the test menu item.
	 */
	void test() {
		BootReceiver.checkUnlocked(this);
	}
	
}
