/*
 * Lets the user build or change a workout as a list of pause and active intervals, then save it as
 * a text file. onCreate reads a folder, a file name and an operation from the launching intent.
 * For edit, it loads the file through parseFile into mList, the backing list of the ListView. The
 * options menu adds rows through a dialog, and tapping a row opens a contextual bar that deletes
 * it; each change sets isChanged so the save item appears. Saving turns every row label back into
 * a code line, writes the file, and closes the editor after stopping the shared application
 * context.
 */
package com.garlabex.workouteditor;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.garlabex.dashboard.R;
import com.garlabex.dashboard.WebaContext;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class WorkoutEditor extends Activity {

private static final String TAG="WorkoutEditor";
TextView cadenceView=null;
ImageButton connectionButton=null;
ImageButton prefButton=null;
ImageButton exitButton=null;
Chronometer chronoView=null;
RelativeLayout iconBar=null;
RelativeLayout chronoBar=null;
WebaContext appContext;
View upMargin;
private static final String ITEM_KEY = "key";
private static final String ITEM_IMAGE = "image";
/**
 * Position of the last tapped row, read by the contextual delete action; it is -1 until a row is
 * tapped. Being static, its value is shared across instances.
 */
private static int selectedItem=-1;

/**
 * Backing rows for the ListView; each map holds the visible label under ITEM_KEY and a drawable id
 * under ITEM_IMAGE. saveFile rebuilds the file from these labels, so the label text is the stored
 * format.
 */
private ArrayList<HashMap<String, Object>> mList;
/**
 * Position in this array is the interval type code: 0 for pause and 1 for active, matching the
 * first word of each file line.
 */
private String[] array_spinner={"Pause","Active"};
private ListView sessionList;
private String dirPath;
private String fileName;
private String operation;
/**
 * Set by add and delete; decides whether onPrepareOptionsMenu shows the save item.
 */
private boolean isChanged=false;
	
@Override
public void onAttachedToWindow() {
    super.onAttachedToWindow();
    Window window = getWindow();
    // Requests a 32-bit RGBA surface format for the window once it is attached.
    window.setFormat(PixelFormat.RGBA_8888);
    }

	
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
    super.onCreate(savedInstanceState);
    appContext =(WebaContext) getApplicationContext();
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	setContentView(R.layout.activity_workout_editor);
	sessionList = (ListView)findViewById(R.id.listview);
	ActionBar actionBar = getActionBar();
	actionBar.setDisplayHomeAsUpEnabled(true);
	mList=new ArrayList<HashMap<String,Object>>();
	
	/*menu list view on click listener*/
	sessionList.setOnItemClickListener( new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
				// Tapping a row opens the contextual bar, whose delete action removes the row at
				// selectedItem.
				mActionMode = startActionMode(mActionModeCallback);
				sessionList.setSelection(position);
				selectedItem=position;
			}
    });

	/*get bundle passed by the calling activity*/
	Intent intent = getIntent();
	// Each extra is read only if present; a missing one leaves its field null.
	if ( intent.hasExtra("dir_path")) {dirPath = intent.getExtras().getString("dir_path");}
	if ( intent.hasExtra("file_name")) {fileName = intent.getExtras().getString("file_name");}
	if ( intent.hasExtra("operation")){operation=intent.getExtras().getString("operation");}
	
	// The checks below only show a toast; the editor stays open, except when a new file would
	// overwrite an existing one.
	if(operation.compareTo("create")==0)
	{
		if(!checkFolderExists(dirPath)) {showMessage("Folder does not exists, cannot continue");}
		// Only this check finishes the activity, so creating a workout never overwrites an
		// existing file.
		if(checkFileExists(dirPath,fileName)) {showMessage("File already exists, cannot continue");finish();}
	}
	else if(operation.compareTo("edit")==0)
	{
		if(!checkFolderExists(dirPath)) {showMessage("Folder does not exists, cannot continue");}
		// Only an existing readable file is parsed; otherwise the list starts empty.
		if(!checkFileExists(dirPath,fileName)) {showMessage("File does not exists, cannot continue");}
		else{parseFile(dirPath,fileName);}
	}	
    }

/*check folder exists*/
    private boolean checkFolderExists(String dir)
    {
    File dirFile = new File(dir);    
    // True only for a readable directory; a missing path already fails isDirectory.
    return(dirFile.isDirectory() && dirFile.exists() && dirFile.canRead());
    }
    
    /*check file exists*/
    private boolean checkFileExists(String dir,String file)
	{
    // Folder and name are joined with a single slash, the same join parseFile and saveFile use.
    File check_file = new File(dir+"/"+file);
	return(check_file.isFile() && check_file.exists() && check_file.canRead());
	}
    
    /*show message*/
    private void showMessage(String message)
    {
    Toast msg = Toast.makeText(appContext,message,Toast.LENGTH_LONG);
    msg.show();
    }
    
    @Override
    public synchronized void onResume() {
    super.onResume();
    // Runs on every resume, including a return from another screen.
    appContext.initSettings();
    }   
    
    public void onBackPressed()
       {
       // Stops the shared application context and drops the reference before finishing, the same
       // steps as exitApp.
       appContext.stop();
       appContext=null;
       this.finish();
       }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
{
	}
    
		
    private void exitApp(boolean showMessage)
    {
        // Shared exit path for the home, exit and save actions.
        appContext.stop();
        appContext=null;
        finish();
    }

    /*menu item inflater*/
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
	getMenuInflater().inflate(R.menu.workouteditor, menu);
	return true;
    }
    
    /*
     * (non-Javadoc)
     * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu){
    // The save action shows only after the list has changed; addActionItem and deleteActionItem
    // call invalidateOptionsMenu so this runs again.
    MenuItem item = menu.findItem(R.id.action_save_workout);
    if(isChanged)
    {item.setVisible(true);}
    else
    {item.setVisible(false);}
    return true;
    }

    /*manu item selector*/
    public boolean onOptionsItemSelected(MenuItem item) 
    {
    // Fetches the application context again on each selection, since onBackPressed and exitApp set
    // the field to null.
    appContext = (WebaContext)getApplicationContext(); 
    switch (item.getItemId()) 
    {
    case android.R.id.home:    
    exitApp(true);
    return true;
    
    case R.id.exit:
    exitApp(true);
    return true;
    
    /*add new workout item*/
    case R.id.action_new_row:
    {
    final Dialog dialog = new Dialog(this);
    dialog.setContentView(R.layout.dialog_workout_add_new_row);
    dialog.setTitle(R.string.add_new_workout_interval);
    dialog.setCancelable(true);
    
    /*base on action type*/
    actionTypeSpinner = (Spinner)dialog.findViewById(R.id.spinnerActionType);
    ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_dropdown_item, array_spinner);                
    actionTypeSpinner.setAdapter(adapter); 
    actionTypeSpinner.setOnItemSelectedListener(_onItemSelChanged);
    
    /*time properties*/
    final NumberPicker numberPickerMinutes = (NumberPicker)dialog.findViewById(R.id.numberPickerMinutes);
    final NumberPicker numberPickerSeconds = (NumberPicker)dialog.findViewById(R.id.numberPickerSeconds);
    
    /*power properties*/
    numberPickerPace = (NumberPicker)dialog.findViewById(R.id.numberPickerPace);
    textViewAt=(TextView)dialog.findViewById(R.id.textViewAt);
    textViewWats=(TextView)dialog.findViewById(R.id.textViewWats);
    
    // Minutes and seconds each allow 0 to 59, so a duration ranges from 0 to 3599 seconds; power
    // allows 0 to 1000.
    numberPickerMinutes.setMinValue(0);
    numberPickerMinutes.setMaxValue(59);
    numberPickerSeconds.setMinValue(0);
    numberPickerSeconds.setMaxValue(59);
    numberPickerPace.setMinValue(0);
    numberPickerPace.setMaxValue(1000);
    
    // Sets the starting visibility to match the current spinner position, the same rule the
    // selection listener applies later.
    if((int)actionTypeSpinner.getSelectedItemId()==0) /*pause*/
    {
    numberPickerPace.setVisibility(View.GONE);
    textViewAt.setVisibility(View.GONE);
    textViewWats.setVisibility(View.GONE);
    }
    else /*active*/
    {
    numberPickerPace.setVisibility(View.VISIBLE);
    textViewAt.setVisibility(View.VISIBLE);
    textViewWats.setVisibility(View.VISIBLE); 	
    }
    
    final Button button = (Button)dialog.findViewById(R.id.add_item_button);
    button.setOnClickListener(new View.OnClickListener() {
    public void onClick(View v) 
     {
    // The spinner position is the type code and the duration is in seconds; for example, 2 minutes
    // 15 seconds gives 2*60+15 = 135. Power is passed for pauses too, but addActionItem leaves it
    // out of pause labels.
    addActionItem((int)actionTypeSpinner.getSelectedItemId(),(numberPickerMinutes.getValue()*60+numberPickerSeconds.getValue()),numberPickerPace.getValue());
    dialog.cancel();
     }
    });
    dialog.show();
    return true;
    }
    
    /*save and exit option*/
    case R.id.action_save_workout:
    {    
    // The list is written over the file before leaving; no confirmation is asked. A failed write
    // keeps the editor open.
    if(saveFile(dirPath,fileName)) {exitApp(true);}
    return true;
    }

    default:
       return false;
       
    }
    }
    
    /*add item to list view*/
	private void addItem(String content,int image)
	{
	// Rows are maps so SimpleAdapter can bind the label to fdrowtext and the image id to
	// fdrowimage.
	HashMap<String,Object> item = new HashMap<String,Object>();
	item.put(ITEM_KEY,content);
	item.put(ITEM_IMAGE,image);
	mList.add(item);
	}

	/*add item action*/
	private void addActionItem(int type,int duration,int pace)
	{
		// Builds the label that saveFile later turns back into a line; for example, type 1, 135 s
		// and 200 W give "Active: 135s 200W". A type other than 0 or 1 adds no row but still marks
		// the list changed.
		if(type==0){addItem("Pause: "+String.valueOf(duration)+"s ",R.drawable.guru);}
		else if(type==1){addItem("Active: "+String.valueOf(duration)+"s "+String.valueOf(pace)+"W",R.drawable.running);}
		// A new adapter over the same mList is set each time, so the ListView shows the updated
		// rows.
		SimpleAdapter itemListAdapter = new SimpleAdapter(getApplicationContext(),mList,R.layout.workout_item_row, 
		new String[]{ITEM_KEY,ITEM_IMAGE},new int[] { R.id.fdrowtext,R.id.fdrowimage });
		itemListAdapter.notifyDataSetChanged();
		sessionList.setAdapter(itemListAdapter);
		isChanged=true;
		invalidateOptionsMenu();
	}
	
	/*delete item action*/
	private void deleteActionItem(int index)
	{
		// An index past the end leaves the list, the adapter and isChanged untouched.
		if(mList!=null && mList.size()>index) {mList.remove(index);}
		else{return;}
		SimpleAdapter itemListAdapter = new SimpleAdapter(getApplicationContext(),mList,R.layout.workout_item_row, 
		new String[]{ITEM_KEY,ITEM_IMAGE},new int[] { R.id.fdrowtext,R.id.fdrowimage });
		itemListAdapter.notifyDataSetChanged();
		sessionList.setAdapter(itemListAdapter);
		isChanged=true;
		invalidateOptionsMenu();
	}
	
	/*parse given file*/
	private void parseFile(String dir,String file)
	{
	ArrayList<String> itemsList = new ArrayList<String>();
	String line; 
	try 
	{
	// A missing file is ignored silently and leaves the list as it was; other read errors are
	// printed, and the lines read before them are kept.
	File check_file = new File(dir+"/"+file);
	BufferedReader input =  new BufferedReader(new FileReader(check_file));
    while (( line = input.readLine()) != null)
    {itemsList.add(line);}
    input.close();
	} 
	catch (FileNotFoundException e) {} 
	catch (IOException e) {e.printStackTrace();}
	
	/*list view*/	
	SimpleAdapter itemListAdapter = new SimpleAdapter(getApplicationContext(),mList,R.layout.workout_item_row, 
	new String[]{ITEM_KEY,ITEM_IMAGE},new int[] { R.id.fdrowtext,R.id.fdrowimage });
	/*parse list*/
	for(int i=0;i<itemsList.size();i++)
	{
		// Lines split on single spaces with trailing empty words dropped, so "0 30 " gives two
		// words and becomes a pause, while "1 135 200" gives three and becomes an active row. The
		// header line has five words and matches neither case, as does a line whose first word
		// does not fit its length. Pause labels made here put a space before the s, unlike those
		// from addActionItem.
		String[] lineSplit=itemsList.get(i).split(" ");
		if(lineSplit.length==2) /*pause*/
		{if(lineSplit[0].compareTo("0")==0) {addItem("Pause: "+lineSplit[1]+" s ",R.drawable.guru);}}
		else if(lineSplit.length==3) /*active*/
		{if(lineSplit[0].compareTo("1")==0) {addItem("Active: "+lineSplit[1]+"s "+lineSplit[2]+"W",R.drawable.running);}}
	}
	// The adapter was built before the loop over the same mList, so once attached it shows the
	// rows added above.
	itemListAdapter.notifyDataSetChanged();
	sessionList.setAdapter(itemListAdapter);
	}

	/*write data into file*/
	private boolean saveFile(String dir,String file)
	{
	// With a null mList nothing is written and true is still returned.
	File filelocation=null;
	if(mList!=null)
	{
	try
	{
	filelocation = new File(dir+"/"+file);
	// FileWriter truncates the existing file, so the header and every row are rewritten from
	// scratch.
	BufferedWriter output =  new BufferedWriter(new FileWriter(filelocation));
	output.append("Weba Science Workout File V_1.0.0.1");output.newLine();
	for(int i=0;i<mList.size();i++)
	{
	// Turns a label back into a file line by replacing the prefix with the type code, then
	// removing every lowercase s and uppercase W. For example, "Active: 135s 200W" becomes "1 135
	// 200" and "Pause: 30s " becomes "0 30 ". Prefixes are replaced first, so the s in "Pause" is
	// already gone.
	String transcriedItem=mList.get(i).get("key").toString();
	transcriedItem=transcriedItem.replace("Active:","1");
	transcriedItem=transcriedItem.replace("Pause:","0");
	transcriedItem=transcriedItem.replace("s", "");
	transcriedItem=transcriedItem.replace("W", "");	
	output.append(transcriedItem);output.newLine();
	}
	output.close();
	} 
	catch (FileNotFoundException e) {showMessage("Workout not saved: "+e.getMessage());return false;} 
	catch (IOException e) {e.printStackTrace();showMessage("Workout not saved: "+e.getMessage());return false;}
	}
	return true;
	}
	
protected Object mActionMode;
private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() 
{
@Override
public boolean onCreateActionMode(ActionMode mode, Menu menu) 
{
MenuInflater inflater = mode.getMenuInflater();
// Inflates the contextual menu that holds the delete item.
inflater.inflate(R.menu.workouteditorcontext, menu);
return true;
}
// Called each time the action mode is shown. Always called after onCreateActionMode, but
// may be called multiple times if the mode is invalidated.
@Override
public boolean onPrepareActionMode(ActionMode mode, Menu menu) 
{return false;}

// Called when the user selects a contextual menu item
@Override
public boolean onActionItemClicked(ActionMode mode, MenuItem item)
{
// Returns true only for the delete item; every item closes the bar either way.
boolean isUsingActionMode=false;

switch (item.getItemId()) 
{
case R.id.action_delete_workout_item:
           // Delete workout item
	deleteActionItem(selectedItem);
    mode.finish(); // Action picked, so close the CAB
    isUsingActionMode=true;
    break;
default:
    mode.finish(); // Action picked, so close the CAB
    break;	
}

return 	isUsingActionMode;
}

//Called when the user exits the action mode
@Override
public void onDestroyActionMode(ActionMode mode) 
{
// Clears the stored mode once the bar closes.
mActionMode = null;
}
};


/*workout item elements*/
private Spinner actionTypeSpinner=null;
private NumberPicker numberPickerPace=null;
private TextView textViewAt=null;
private TextView textViewWats=null;

/*number picker properties*/
private AdapterView.OnItemSelectedListener _onItemSelChanged = new AdapterView.OnItemSelectedListener()
{
public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
// Position 0 hides the power picker and its labels; position 1 shows them.
if((int)actionTypeSpinner.getSelectedItemId()==0) /*pause*/
{
numberPickerPace.setVisibility(View.GONE);
textViewAt.setVisibility(View.GONE);
textViewWats.setVisibility(View.GONE);
}
else /*active*/
{
numberPickerPace.setVisibility(View.VISIBLE);
textViewAt.setVisibility(View.VISIBLE);
textViewWats.setVisibility(View.VISIBLE); 	
}
}

public void onNothingSelected(AdapterView<?> parent) {} 
};

}
