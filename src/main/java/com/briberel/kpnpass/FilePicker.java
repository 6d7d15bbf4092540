/*
 * Lets the user browse directories starting from a folder given in the launching intent, showing
 * folders first and then .txt and .csv files. The outcome goes back to the caller through
 * setResult. Picking a file returns its absolute path. When the caller passes "EXPORT", Enter or
 * backing out past the root returns the current folder, and for "IMPORT" backing out returns an
 * empty path. The back key climbs toward the root instead of leaving, and an idle timer kills the
 * process after the configured seconds.
 */
package com.briberel.kpnpass;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FilePicker extends ListActivity implements View.OnKeyListener {
	
    protected File currentDir;
    protected FileListAdapter adapter;  
	protected boolean showHiddenFiles = false;
    /**
     * Suffixes passed to ExtensionFilter. Empty by default, which makes that filter accept every
     * name.
     */
    protected String[] acceptedExtensions;    
    protected ArrayList<File> fileList;
    
    /**
     * Starting folder from the intent. It stays fixed as the bound for navigateUp even when
     * currentDir moves.
     */
    private String rootDirectory;
    /**
     * Either "IMPORT" or "EXPORT". Any other value makes back and Enter do nothing beyond
     * consuming the key.
     */
    private String fileClass;
       
	private Handler timeoutHandler;
	private Runnable timeoutRunnable;    
	private int timeoutSeconds;    

    /**
     * Compared case-insensitively in refreshList, alongside ".txt".
     */
    private String defaultExtension = ".csv";
    
   
    /**
     * Accepts directories always, and files whose names end with one of the given suffixes. A null
     * or empty array accepts all files.
     */
    private class ExtensionFilter implements FilenameFilter {
        private String[] extensions;
        
        ExtensionFilter( String[] extensions) {
            this.extensions = extensions;
        }
        
        public boolean accept( File dir, String name) {
            if ( new File( dir, name).isDirectory()) {
                // Allow directories to be displayed
                return true;
            }
            if ( extensions != null && extensions.length > 0) {
                for ( String ext : extensions) {
                    // endsWith is case-sensitive, so ".csv" does not match "DATA.CSV" at this
                    // stage.
                    if ( name.endsWith( ext)) {
                        // The filename ends with the extension
                        return true;
                    }
                }
                // The filename did not match any of the extensions
                return false;
            }
            // No extensions has been set. Accept all file extensions.
            return true;
        }
    }
    
      
    /**
     * Both branches cancel the timer and return RESULT_OK. IMPORT gets an empty "file_path", and
     * EXPORT gets the folder now being shown.
     */
    private void returnSelectedPath() {    	
        if (fileClass.equals("IMPORT"))  {
        	this.stopAndFinish();
    		Intent i = new Intent();
    		i.putExtra("file_path","");
    		setResult(RESULT_OK, i);
    		finish();
    		i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY|Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
        } else {   
        	this.stopAndFinish();
        	Intent i = new Intent();
    		i.putExtra("file_path", this.currentDir.getPath());
    		setResult(RESULT_OK, i);
    		finish();
    		i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY|Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
	}
	

    /**
     * Moves up one level while staying inside rootDirectory, and leaves with a result once the
     * parent lies above it. With root "/sdcard/kpn", from "/sdcard/kpn/sub" the parent has the
     * same length as root, so the view moves up. From "/sdcard/kpn" the parent "/sdcard" is
     * contained in root and shorter, so the path is returned. At the filesystem root the parent is
     * null and nothing happens.
     */
    private void navigateUp() {

    	if( currentDir.getParentFile() != null) { 		    			
            if (fileClass.equals("IMPORT")) {
            	// The containment test and the length test are checked on the parent's string
            	// form, not on resolved paths.
            	if(rootDirectory.contains(currentDir.getParentFile().toString()) && rootDirectory.length() > currentDir.getParentFile().toString().length() ) {
        			 this.returnSelectedPath();
        	    } else {
        	        if (currentDir.getParentFile().toString().length() >= rootDirectory.length() ) {		     	        	
        	    	    currentDir = currentDir.getParentFile();
        	    	    refreshList();
        	    	    return;    	    	
        	    	}       			 
        	    }
            }
            if (fileClass.equals("EXPORT")) {
            	if(rootDirectory.contains(currentDir.getParentFile().toString()) && rootDirectory.length() > currentDir.getParentFile().toString().length() ) {
        			 this.returnSelectedPath();
        	    } else {
        	        if (currentDir.getParentFile().toString().length() >= rootDirectory.length() ) {
        	    	    currentDir = currentDir.getParentFile();
        	    	    refreshList();   	    	
        	    	}       			 
        	    }
            }		    		    
    	}
    }
    
    
    private void cancelTimeout() {
    	timeoutHandler.removeCallbacks(timeoutRunnable);
    }

    private void startTimeout() {
    	 timeoutHandler.postDelayed(timeoutRunnable, timeoutSeconds*1000);
    }    
    
    private void stopAndFinish() {
    	this.cancelTimeout();
    	finish();
    }
    
    
    protected void refreshList() {
        fileList.clear();
        FilenameFilter filter = new ExtensionFilter( acceptedExtensions);
        // listFiles returns null when the folder cannot be read or is not a directory, and the
        // list is then left empty, so the empty view appears.
        File[] files = currentDir.listFiles( filter);
        if ( files != null && files.length > 0) {
            for ( File file: files) {
            	if ( file.isHidden() && this.showHiddenFiles == false) {
                    continue;
                }
            
                // Applied after the extension filter, so only .txt, .csv and directories can
                // appear whatever suffixes the caller passed.
                if (file.getName().toLowerCase().endsWith(".txt") || file.getName().toLowerCase().endsWith(this.defaultExtension) || file.isDirectory() ) {
                   	fileList.add( file);
                }              
            }                    
            Collections.sort( fileList, new FileComparator());
        }
        // The adapter wraps this same list object, so a change notice is enough to redraw it.
        adapter.notifyDataSetChanged();
    }	
	
	
    /**
     * Directories come before files, and each group is sorted by name ignoring case. For example,
     * a folder "b", then "A.txt", then "c.csv".
     */
    private class FileComparator implements Comparator <File> {
        public int compareFiles( File f1, File f2) {
            if ( f1 == f2) {
                return 0;
            }            
            if ( f1.isDirectory() && f2.isFile()) {
                // Show directories above files
                return  -1;
            }
            
            if ( f1.isFile() && f2.isDirectory()) {
                // Show directories above files
                return 1;
            }            
            // Sort alphabetically, ignoring case
            return f1.getName().compareToIgnoreCase( f2.getName());
        }

		@Override
		public int compare(File arg0, File arg1) {			
            return compareFiles( arg0,arg1);	
		}
    }
    
    
    
    /**
     * Shows each File with its name on one line and a file or folder icon chosen by isFile.
     */
    private class FileListAdapter extends ArrayAdapter<File> {
        private List<File> files;
        
        FileListAdapter(Context context, List<File> files) {
            super(context, R.layout.file_list, android.R.id.text1, files);
            this.files = files;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates only when no recycled row is offered. Otherwise the old row's views are
            // overwritten.
            if( convertView == null) {
                LayoutInflater layoutInflater = (LayoutInflater)getContext()
                        .getSystemService( Context.LAYOUT_INFLATER_SERVICE);
                convertView = layoutInflater.inflate( R.layout.file_list, parent, false);
            }
            
            File file = files.get( position);
            
            ImageView image = convertView.findViewById( R.id.file_picker_image);            
            TextView text = convertView.findViewById( R.id.file_picker_text);
            text.setSingleLine( true);
            text.setText( file.getName());
            
            if ( file.isFile()) {            	
                image.setImageResource( R.drawable.file);
                
            } else {
                image.setImageResource( R.drawable.folder);
            }
            
            return convertView;
        }
    }
    
    
    @Override
    protected void onCreate( Bundle savedInstanceState) {
        super.onCreate( savedInstanceState);
        
	      // empty list view
	    LayoutInflater li = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    // Added to the list's parent so that setEmptyView can show it when refreshList finds
	    // nothing.
	    View empty = li.inflate(R.layout.file_list_empty, null);
	    ((ViewGroup)getListView().getParent()).addView(empty);
	    getListView().setEmptyView(empty);
 
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		timeoutSeconds = prefs.getInt("appOutTime", PassDbHelper.LONG_TIMEOUT/1000); 		
    	Intent theIntent = getIntent();
    	// Root and starting folder come from this extra. A "file_path" extra below can move the
    	// start, but the root stays the same.
    	rootDirectory = theIntent.getStringExtra("MY_INITIAL_DIRECTORY"); 	
        String path = rootDirectory;  
		fileClass = theIntent.getStringExtra("FILE_CLASS"); 
        currentDir = new File( path);
        fileList = new ArrayList<File>();
        adapter = new FileListAdapter( this, fileList);
        setListAdapter( adapter);
        acceptedExtensions = new String[0];
               
        if ( this.getIntent().hasExtra( "file_path")) {
            this.currentDir = new File( this.getIntent().getStringExtra( "file_path"));
        }
        
        if ( this.getIntent().hasExtra( "show_hidden_files")) {
        	this.showHiddenFiles =  this.getIntent().getBooleanExtra( "show_hidden_files", false);
        }
        
        // Only accept some filename extensions
        if ( this.getIntent().hasExtra( "accepted_file_extensions")) {
            // Copies the list into a correctly sized array for ExtensionFilter.
            ArrayList<String> extArray = this.getIntent().getStringArrayListExtra( "accepted_file_extensions");
            this.acceptedExtensions = new String[ extArray.size()];
            this.acceptedExtensions = extArray.toArray( this.acceptedExtensions);
        }
        
		this.timeoutHandler=new Handler();
		// Unlike the main screen, this does not move the task to the back before ending the
		// process.
		this.timeoutRunnable=new Runnable() {
			public void run() {
				stopAndFinish();
				android.os.Process.killProcess(android.os.Process.myPid());
				System.exit(1);
			}
		};    
		this.startTimeout();		        

    }
    
    /**
     * Back never closes the picker directly. It only climbs or returns a result through
     * navigateUp.
     */
    public void onBackPressed(){
        navigateUp();
    }
        
       
    @Override
    protected void onDestroy() {
    	this.stopAndFinish();   
        timeoutHandler.removeCallbacks(null);        
        super.onDestroy();
		finish();
    }    
	
 
    @Override
    protected void onResume() {    	
    	// The listing is first filled here rather than in onCreate, and is rebuilt each time the
    	// activity resumes.
    	this.refreshList();
    	super.onResume();
    }    
    
    
    @Override    
    protected void onListItemClick( ListView listView, View view, int position, long id) {
    	File file = (File)listView.getItemAtPosition( position);
    	// Only files end the picker. Directories are entered in place, with no root check, since
    	// entering a folder only goes deeper.
    	if ( file.isFile()) {
    		// Set the file as result of this intent
    		Intent data = new Intent();
    		data.putExtra( "file_path", file.getAbsolutePath());
    		setResult( RESULT_OK, data);
    		finish();
            
        } else {
            // Navigate through directories
            this.currentDir = file;
            refreshList();
        }
        super.onListItemClick( listView, view, position, id);
    }
    
    
	@Override
	public void onUserInteraction() {
	    super.onUserInteraction();
	    this.cancelTimeout();
	    this.startTimeout();
	}

	
	@Override
	public boolean dispatchKeyEvent( KeyEvent event) {
	    boolean handled = false;
  
	    // Enter is always consumed. It returns the current folder only for EXPORT and does nothing
	    // for IMPORT.
	    if ( event.getKeyCode() ==  KeyEvent.KEYCODE_ENTER) {        	
        	if (fileClass.equals("EXPORT"))  {  returnSelectedPath();}     			
	        handled = true;          
	    
	    } else {        
	    	handled = super.dispatchKeyEvent( event);
	    } 
	    return handled;
	}

	
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
	    // Returning false lets every key go on to normal handling.
	    return false;
	} 
	


}
