/*
 * Runs the main screen, which lists the account's categories as expandable groups with their lists
 * as children, filtered by the search box and rebuilt on each query change. Tapping a list, and
 * most menu items, first passes a feature gate that reads per-product flags from shared
 * preferences. The billing callback writes those flags, and the gate consults them once the demo
 * is marked used. A handler timer, restarted on each user interaction, finishes the activity and
 * kills the process after the configured idle seconds.
 */
package com.briberel.kpnpass;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.SearchView;

import java.util.ArrayList;
import java.util.List;

public class CategoryMain extends android.support.v7.app.AppCompatActivity implements DialogInterface.OnClickListener, com.b.a.a.a.c.b {
	
	/**
	 * Idle time in seconds before the process is killed, read from the "appOutTime" preference in
	 * onCreate and multiplied by 1000 when posted.
	 */
	private int timeoutSeconds;
	/**
	 * Value of "appDemoOut" at startup, where -1 means the preference has never been written.
	 */
	private int demoOutState;
	PassDbHelper productTable;
	private Handler timeoutHandler;
	private Runnable timeoutRunnable; 
	
	/**
	 * Id resolved from the clicked child's text, then passed to ListMain as the "listID" extra.
	 */
	private int selectedListId;
	private String searchQuery;
	/**
	 * Group labels indexed by category position, and the key for each group's children in
	 * entriesByCategory below.
	 */
	private List<String> categoryLabels;
    /**
     * Groups with no matching lists get no key here, so get(position) returns null for them.
     */
    private SparseArray <List<String>> entriesByCategory;   
    private ExpandableListView categoryListView;
    private CategoryListAdapter categoryAdapter;
    
    private ListDao database;	
	private String accountId;
	
	private com.b.a.a.a.c billingHelper;
	/**
	 * Number of lists the account owns, counted only while the demo flag is unset.
	 */
	private int purchaseCount;
	
    
    @Override
    public void onBackPressed() {
		// The dialog passes this activity as the listener for both buttons, so the answer is
		// handled in onClick.
		String title = this.getResources().getString( R.string.app_name);  
		String message = this.getResources().getString( R.string.exit)+"?";
		String buttonNo = this.getResources().getString( R.string.no);
		String buttonYes = this.getResources().getString( R.string.yes);	
		new AlertDialog.Builder(this,R.style.kpnTheme).setTitle(title).setMessage(message).setCancelable(false)
		.setPositiveButton(buttonYes, this).setNegativeButton(buttonNo, this).create().show();         	  
    }
	
		
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
		setContentView(R.layout.category_main);

		SearchView searchView = findViewById(R.id.searchList);
        categoryListView = findViewById(R.id.categoryExpView);

        // init billingHelper 
        billingHelper = new com.b.a.a.a.c(this, "YOUR_LICENSE_KEY", this);          
        
		productTable=new PassDbHelper(CategoryMain.this);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The divisor turns the library constant into seconds, and startTimeout multiplies by 1000
		// again, so a stored 60 posts a 60000 ms delay.
		timeoutSeconds = prefs.getInt("appOutTime", PassDbHelper.LONG_TIMEOUT/1000); 
		demoOutState = prefs.getInt("appDemoOut", -1);	
		
		LoginUserStore userDB = new LoginUserStore(this);
		userDB.open();
		accountId=userDB.resolveLanguage();
		userDB.close();		

		// global only app demo 
		this.database = new ListDao(this);
		// Only runs while "appDemoOut" is unset. With more than three lists, for example four, the
		// flag is written as 1 and later feature checks start requiring purchases.
		if (demoOutState==-1){
			database.open();			
            this.purchaseCount=database.countLists(this.accountId);
    		if (purchaseCount > 3){
    			this.markDemoUsed();
    		} 		    		
			database.close();
		}				
        		
		
	    // Each submit or keystroke reloads every category from the database and installs a new
	    // adapter. Returning false leaves the SearchView's default handling in place.
	    searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			
			@Override
			public boolean onQueryTextSubmit(String query) {
				searchQuery = query;
				loadCategories();
				applyAdapter();
				return false;
			}
			

			@Override
			public boolean onQueryTextChange(String newText) {
				searchQuery = newText;
				loadCategories();
				applyAdapter();
				return false;
			}
			
		});
	    
	    // Initial load runs with searchQuery still null, which is passed through unchanged to
	    // getListNames.
	    this.loadCategories();
	    categoryAdapter = new CategoryListAdapter(this, categoryLabels, entriesByCategory);
	    categoryListView.setAdapter(categoryAdapter);
	    categoryListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			
	    	@Override
	    	public boolean onChildClick(ExpandableListView parent, View view, int groupPosition,
	    			int childPosition, long id) {
	    		
	    		database.open();
	    		// Groups without entries have no mapping in entriesByCategory, but they also have
	    		// no children to click. The id is looked up by the clicked entry's text.
	    		selectedListId=database.getListId(accountId, entriesByCategory.get(groupPosition).get(childPosition));
	    		database.close();
	    		
	    		// ListMain opens only when the gate returns 1. Otherwise the gate has already
	    		// shown the purchase dialog and this activity stays open.
	    		if(checkFeatureAccess("list_screen")==1)  { openProductList();  } 
		
	    		return false;
	    	}
		});	
	    this.timeoutHandler=new Handler();
	    // Fires after timeoutSeconds without interaction. It finishes this activity, sends the
	    // task to the back and ends the whole process.
	    this.timeoutRunnable=new Runnable() {
			public void run() {
				stopAndFinish();
				moveTaskToBack(true);
				android.os.Process.killProcess(android.os.Process.myPid());
				System.exit(1);
			}
		};    
		// The first countdown starts here, and each onUserInteraction call cancels and restarts
		// it.
		this.startTimeout();	    

	}
	
	
	 @Override
	 public boolean onCreateOptionsMenu(Menu menu) {
	        getMenuInflater().inflate(R.menu.category_main_menu, menu);
	        return true;
	 }
	
	
	@Override
	protected void onDestroy() {
		// Cancels the pending timeout before the collections are cleared and nulled.
		this.stopAndFinish();
		categoryLabels.clear();
		entriesByCategory.clear();
		timeoutHandler.removeCallbacks(null);
		categoryListView.removeCallbacks(null);
	    
	    if (billingHelper != null) {
	    	billingHelper.c();
        }
	    
		categoryListView=null;
		entriesByCategory=null;
		categoryLabels=null;
	    super.onDestroy();
	    this.finish();
	}

	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Each gated item cancels the timer and finishes this activity before starting the target
		// with a cleared task.
		if (id == R.id.add_record) {				        
			if(checkFeatureAccess("add_record")==1) {
				stopAndFinish();				
				Intent i = new Intent(this,ListAdd.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY|Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(i);
			}
		} else if (id == R.id.import_list) {	
			if(checkFeatureAccess("import_list")==1) {      
				stopAndFinish();       	
				Intent i = new Intent(this,ListImport.class);
				// Without NO_HISTORY, which would keep ListImport from getting its results.
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(i);
			}
		} else if (id == R.id.export_list) {
			if(checkFeatureAccess("export_list")==1) {	
				stopAndFinish(); 			
				Intent i = new Intent(this,ListExport.class);
				// Without NO_HISTORY, which would keep ListExport from getting its results.
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(i);
			}		
		} else if (id == R.id.update_password) {        	
			if(checkFeatureAccess("update_password")==1) {	
				stopAndFinish(); 				
				Intent i = new Intent(this,Register.class);
				i.putExtra("comeFrom", "CategoryMain");
				// Without NO_HISTORY, which would keep Register from getting its results.
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(i);
			}				
		} else if (id == R.id.user_setup) {          	
			if(checkFeatureAccess("user_setup")==1) {
				stopAndFinish();				
				Intent i = new Intent(this,SetupGeneral.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY|Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(i);
			}			
		} else if (id == R.id.purchase_list) {  	
				// The purchase screen is not gated, so it stays reachable when every other feature
				// is blocked.
				stopAndFinish();				
				Intent i = new Intent(this,ProductPurchaseMain.class);
				i.putExtra("comeFrom", "CategoryMain");
				// Without NO_HISTORY, which would keep ProductPurchaseMain from getting its results.
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(i);
		} 
		return super.onOptionsItemSelected(item);
	}

		
    @Override
    protected void onStart() {
    	// Requests a garbage collection before the framework call, and the same is done in onPause
    	// and onResume.
    	System.gc();
    	super.onStart();
    }

	@Override
    protected void onPause() {
    	System.gc();
    	super.onPause();
    }	
	
	@Override
    protected void onResume() {
    	System.gc();
    	super.onResume();
    }
	
	@Override
	public void onUserInteraction() {
	    super.onUserInteraction();
	    // Cancelling before posting keeps a single pending timeout, so the idle time counts from
	    // the latest touch or key.
	    this.cancelTimeout();
	    this.startTimeout();
	}
		
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Shared by the exit dialog and the purchase dialog. The purchase dialog's only button is
		// the negative one, so dismissing it also restarts the idle timer.
		switch (which){
			case DialogInterface.BUTTON_NEGATIVE:{
			//no user input
					onUserInteraction();
				break;
			}
			case DialogInterface.BUTTON_POSITIVE: {        	
			//yes: exit the app
	                finish();
	                moveTaskToBack(true);
	                android.os.Process.killProcess(android.os.Process.myPid());
	                System.exit(1);
	                android.support.v4.app.ActivityCompat.finishAffinity(this);	
	            break;
	        	}
			default:
				break;
		}        
	}
		
	
	/**
	 * Returns 1 when the billing helper call for the product's type returns true, otherwise 0.
	 * Type "PURCHASE" uses call a and every other type uses call b.
	 */
	private int productStatus(String auto_id, String purchaseType) {
		
        boolean td = false;        
        int result = 0;
        if(purchaseType.equals("PURCHASE"))  {
        	td = !this.billingHelper.a(auto_id);
        } else {
        	td = !this.billingHelper.b(auto_id);
        }	
        
        if (td) { 
        	result = 0; 
        } else {          							    		    		
        	result = 1; 
        }            
        return result;
	}
	
	
	private void showPurchaseDialog(String message) { 
		String title = this.getResources().getString( R.string.buy);
		// The message lists the unowned product ids and then points the user to the purchase menu
		// item.
		String msg = this.getResources().getString( R.string.product)+" = "+message+"\n\n\n"+this.getResources().getString(R.string.purchase_list)+" > "+this.getResources().getString(R.string.press_enter);
	    String buttonYes = this.getResources().getString(R.string.ok);
	    new AlertDialog.Builder(this,R.style.kpnTheme).setTitle(title).setMessage(msg).setCancelable(false)
		.setNegativeButton(buttonYes,this).setIcon(R.drawable.purchase).create().show();	    
	}


    private void  saveProductState(String auto_id, int keyValue) {
    	// Stored under "Product" plus the id, the same key checkFeatureAccess reads for each
    	// feature row.
    	String key = "Product" +auto_id;
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    	SharedPreferences.Editor editor = prefs.edit();	    
    	editor.putInt(key, keyValue);	    
    	editor.apply();
    }

    
    /**
     * Returns 1 while the demo flag is unset. After that it starts at -1 and becomes 1 when any
     * featureRows row whose second column equals theFeature has its product flag set to 1.
     */
    private int  checkFeatureAccess(String theFeature) {
	   	
    	int rowsCount = productTable.featureRows.length;
		int result = 1;
		StringBuilder message = new StringBuilder();		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);		
		if (prefs.getInt("appDemoOut",-1) != -1) {
	    		result = -1;
		    	for (int i=0; i< rowsCount; i++){
		    		if(productTable.featureRows[i][1].equals(theFeature)) {
		    			if (prefs.getInt("Product"+productTable.featureRows[i][0],-1) == 1) {
		    				result = 1;
		    			} else { 
		    				// For rows ["p1","add_record"] and ["p2","add_record"] with neither
		    				// flag set to 1, the message becomes "p1 , p2".
		    				if(message.length() > 0) { message.append(" , ").append(productTable.featureRows[i][0]); }  else { message.append(productTable.featureRows[i][0]); }	    						
		    			}
		    		}	    		
	    		}  
	    		// With no row matching the feature, the result also stays -1 and the dialog shows
	    		// an empty product list.
	    		if(result == -1) { 
	    			this.showPurchaseDialog(message.toString());
	    		} 
		}	    		
    	return result;
    }        

    
	/**
	 * Replaces both collections with new objects, so the adapter must be rebuilt afterward to see
	 * them. The database is opened and closed around each query.
	 */
	private void loadCategories() {
		
		database.open();
		// categories + entries
		categoryLabels = new ArrayList<String>();
        entriesByCategory = new SparseArray <List<String>>(); 
                    
        // categories       
        List<String> categories = database.getCategoryNames(accountId);
        database.close();
        
        if (categories.size()>0){
			for (int i=0; i<categories.size(); i++) {
				 database.open();
				 List<String> entries = new ArrayList <String> ();
				 // Category ids are taken as position plus one, so the n-th name returned is
				 // queried as id n.
				 List<String> listNames = database.getListNames(accountId,i+1,searchQuery);
	             database.close();	
				 // The label shows the count after filtering, for example "Work    ( 2 )" when two
				 // lists match the search.
				 categoryLabels.add(categories.get(i) + "    ( " + listNames.size() + " )");
	             // Empty categories still get a label but no children entry.
	             if (listNames.size()>0){					 
					 entries.addAll(listNames);
					 entriesByCategory.put(i, entries);
	             }
	        }
		} 
        // Empties the returned list after its names have been copied into the labels.
        categories.clear();
        
	}
	
    
	private void openProductList() {
		stopAndFinish();
		Intent i = new Intent(this,ListMain.class);
		// ListMain receives the id set by the last child click.
		i.putExtra("listID", this.selectedListId);
		i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY|Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);	  
		startActivity(i);
	}

	
	private void applyAdapter() {
		// Builds a new adapter because loadCategories replaced both lists the old adapter held.
		categoryAdapter = new CategoryListAdapter(this, categoryLabels, entriesByCategory);
	    categoryListView.setAdapter(categoryAdapter);
	}

	
    private void cancelTimeout() {
    	timeoutHandler.removeCallbacks(timeoutRunnable);
    }	
    
    
    private void startTimeout() {
    	 // The delay is in milliseconds, so the seconds value is scaled by 1000.
    	 timeoutHandler.postDelayed(timeoutRunnable, timeoutSeconds*1000);
    }
    
    
    private void stopAndFinish() {
    	// Each screen change cancels the timer first, so a finished activity does not later kill
    	// the process.
    	this.cancelTimeout();
    	finish();
    }
    
    
    private void refreshPurchases() {
    	   // Product flags are refreshed only when both billing checks return true.
    	   if (com.b.a.a.a.c.a(this) && this.billingHelper.d()) {
   			this.syncProductStates();
   		}    	
    }
    
	
	private void syncProductStates(){
    	// Each productRows row gives the id in column 1 and the type in column 2. Its flag is set
    	// to 1 when productStatus returns 1 and to -1 otherwise.
    	int rowcount = productTable.productRows.length;       								
		for (int i = 0; i < rowcount; i++) {
			if(productStatus(productTable.productRows[i][1],productTable.productRows[i][2]) != 1) {
				this.saveProductState(productTable.productRows[i][1], -1);
			} else {
				this.saveProductState(productTable.productRows[i][1], 1);
			}
		}
	}
	
	
	/**
	 * Once written, this flag is never cleared here, so every later gate check consults the
	 * product flags.
	 */
	private void markDemoUsed() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    	SharedPreferences.Editor editor = prefs.edit();	    
    	editor.putInt("appDemoOut", 1);	    
    	editor.apply();    	
	}


	/**
	 * Empty. Only the b callback triggers the purchase sync.
	 */
	@Override
	public void b_() {}


	@Override
	public void b() {
		this.refreshPurchases();
	}


	@Override
	public void a(String productId, com.b.a.a.a.i details) {}


	@Override
	public void a(int errorCode, Throwable error) {}

	
}
