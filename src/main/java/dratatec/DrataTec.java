/*
 * Runs the application's lifecycle and screens: on first start it shows the terms of service or
 * starts an InitTask, and afterwards it builds a main menu from configuration entries plus fixed
 * Synchronize, Activate and About screens. Both commandAction callbacks dispatch on the identity
 * of the Command object. Network work is handed to SyncTask threads, which exchange records
 * through the "TmpDB" transfer log and report back through SyncTask result commands; the reply is
 * then copied into "TmpDB2" and read as "xfr" values. The settings, the device id store, the
 * DataStore singleton and the text fields of the most recently built sync and activation screens
 * are shared across calls, and showMainMenu must have run before menuScreen is used.
 */
package dratatec;

import dratatec.data.DataStore;
import dratatec.data.DataTable;
import dratatec.data.MenuAction;
import dratatec.menu.MenuNode;
import dratatec.menu.MenuScreen;
import dratatec.store.Config;
import dratatec.store.DeviceIdStore;
import dratatec.store.LogStore;
import dratatec.store.TransferList;
import dratatec.store.TransferLog;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * Commands are compared by reference, so each static instance stands for one action even where
 * labels repeat, as with the two "OK" and the two "Email" commands.
 */
public class DrataTec extends MIDlet implements CommandListener, ItemCommandListener {
    private static final Command exitCommand = new Command("Exit", Command.EXIT, 2);
    private static final Command defaultOkCommand = new Command("OK", Command.OK, 1);
    private static final Command acceptCommand = new Command("Accept", Command.SCREEN, 1);
    private static final Command refuseCommand = new Command("Refuse", Command.EXIT, 2);
    private static final Command backCommand = new Command("Back", Command.BACK, 2);
    private static final Command resetCommand = new Command("Reset", Command.OK, 1);
    private static final Command uploadCommand = new Command("Upload", Command.ITEM, 1);
    private static final Command downloadCommand = new Command("Download", Command.ITEM, 1);
    private static final Command reloadCommand = new Command("Reload", Command.ITEM, 1);
    private static final Command emailSyncCommand = new Command("Email", Command.ITEM, 1);
    private static final Command activateCommand = new Command("Activate", Command.OK, 1);
    private static final Command registerCommand = new Command("Register", Command.OK, 1);
    private static final Command loadCommand = new Command("Load", Command.OK, 1);
    private static final Command replaceCommand = new Command("Replace", Command.OK, 1);
    private static final Command okCommand = new Command("OK", Command.OK, 1);
    private static final Command cancelCommand = new Command("Cancel", Command.BACK, 2);
    private static final Command websiteCommand = new Command("Website", Command.ITEM, 1);
    private static final Command supportEmailCommand = new Command("Email", Command.ITEM, 1);
    /**
     * Rebuilt on every showMainMenu call from the "MenuItem" and "MenuGroup" settings.
     */
    private MenuNode rootMenu=null;
    private MenuScreen menuScreen=null;
    private DataStore dataStore;
    private Config settings=null;
    private DeviceIdStore prefs=null;
    private Display display;

    /**
     * startApp is called again after every resume from pause, so this flag limits settings loading
     * and the disclaimer check to the first start.
     */
    private boolean needsStart;
    private AppContext appContext=null;

    /**
     * Assigned only when buildSyncScreen takes the unpaired branch, so it holds the field of the
     * most recent registration screen; registerCommand and handleSyncResult read it.
     */
    private TextField pairingCodeField=null;
    /**
     * Replaced every time buildActivationScreen runs; activateCommand reads whichever field was
     * built last.
     */
    private TextField licenseField=null;

    public DrataTec() {
        display = Display.getDisplay(this);
        appContext=AppContext.getInstance();
        appContext.init(display);
        needsStart=true;
    }

    protected void startApp() {
        if (needsStart) {
            settings=appContext.loadSettings();
            prefs=new DeviceIdStore();
            // A non-empty disclaimer date means the terms were accepted earlier, so initialization
            // starts at once; otherwise the user must choose Accept or Refuse, and acceptCommand
            // then calls startInitTask(false).
            if (settings.getValue("disclaimer", "date").length() > 0) {
            	startInitTask(true);
            } else {
                showMessageWithCommands(
                    "Terms of Service",
                    "While Acme Journal make every effort to deliver high quality products, we do not guarantee that our products are free from defects. Our software is provided as is, and you use the software at your own risk.  \n" +
                    "We make no warranties as to performance, merchantability, fitness for a particular purpose, or any other warranties whether expressed or implied.  \n" +
                    "No oral or written communication from or information provided by Acme Journal shall create a warranty.  \n" +
                    "Under no circumstances shall Acme Journal be liable for direct, indirect, special, incidental, or consequential damages resulting from the use, misuse, or inability to use this software, even if Acme Journal has been advised of the possibility of such damages.",
                    refuseCommand,
                    acceptCommand
                );
             }
            needsStart=false;
        }
    }

    /**
     * Shows an indefinite gauge first and passes it to InitTask, so the user sees progress while
     * the thread runs in the background.
     */
    private void startInitTask(boolean clrFlag) {
         Gauge progress=showProgressGauge("Initializing",1); 
         InitTask t1=new InitTask(clrFlag,this,settings,display,progress);
    	 t1.start();
    }
    
    protected void destroyApp(boolean unconditional) {
    }

    protected void pauseApp() {
    }


    /**
     * Clears the singleton store before loading, so a reload after a config change never keeps
     * rows from the previous layout.
     */
    public final void loadStore(Gauge progress){
    	 dataStore=DataStore.getInstance();
    	 dataStore.clear();
  	     dataStore.load(settings,progress);
    }
    
    /**
     * Builds the full menu again on every call, which also rebuilds the sync and activation
     * screens and their text fields with current pairing and expiry state.
     */
    public final void showMainMenu() {
        if (menuScreen == null) {
            menuScreen = new MenuScreen(display,this);
        }
        // A depth of 0 means three-field entries become plain leaves here; deeper levels are
        // loaded later when menuBackCommand asks for depth 3.
        rootMenu=loadMenu("ROOT",0);
        if (rootMenu== null) { //no menu found
            return;
        }

        int daysLeft=0;
        String pcId=prefs.getCommon("PC");
        String syncIcon="sync.png";
        // An empty "PC" value means no pairing code has been stored, so the icon for the unpaired
        // state is used.
        if (pcId.length() == 0) {
            syncIcon="syncpair.png";
        }
        rootMenu.addItem(new MenuNode("Synchronize","Sync to website",syncIcon),buildSyncScreen(""));
        daysLeft=settings.getDaysLeft();
        // offer activation near the end of the trial or once it has expired
        if((daysLeft<=28) && daysLeft!=0) {
            rootMenu.addItem(new MenuNode("Activate","Activation pending","key.png"),buildActivationScreen());
        }

        rootMenu.addItem(new MenuNode("About","About","home.png"),buildAboutScreen());
	    menuScreen.reset();
   	    menuScreen.setRoot(rootMenu);
   	    menuScreen.show();
   	    
    }

    /**
     * Type 1 gives an indefinite incremental gauge for work of unknown length; any other type
     * gives a 0..100 gauge whose maximum callers reset. The gauge's form becomes the current
     * screen at once.
     */
    private Gauge showProgressGauge(String label,int type) {
        Form form=new Form(label);
        Gauge progressBar;
        if(type==1){
           progressBar=new Gauge(label,false,Gauge.INDEFINITE,Gauge.INCREMENTAL_UPDATING);
    	}else{
    		progressBar=new Gauge(label,false,100,Gauge.CONTINUOUS_IDLE);
    	}
        progressBar.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_BEFORE);
        form.append(progressBar);
        display.setCurrent(form);
        return progressBar;
    }   
  
    
  
    /**
     * Holds static contact details, the installation id from DeviceIdStore, and a help text taken
     * from settings "Help"/"MAIN".
     */
    private Displayable buildAboutScreen() {
    	Form fm;
        String str;
        StringItem item;
        ImageItem image;
        fm=new Form("About");
        fm.addCommand(backCommand);
        fm.setCommandListener(this);

        image =new ImageItem("",AppContext.loadImage("logo.png"),ImageItem.LAYOUT_CENTER | ImageItem.LAYOUT_NEWLINE_AFTER,null,ImageItem.HYPERLINK);
        fm.append(image);
        // The hyperlink items get default commands routed to the item listener, which opens the
        // site or mail client through platformRequest.
        item=new StringItem("Website","www.acmejournal.example" , Item.HYPERLINK);
        item.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_BEFORE);
        item.setDefaultCommand(websiteCommand);
        item.setItemCommandListener(this);
        fm.append(item);
        item=new StringItem("Email","support@acmejournal.example" , Item.HYPERLINK);
        item.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_BEFORE);
        item.setDefaultCommand(supportEmailCommand);
        item.setItemCommandListener(this);
        fm.append(item);
        str=prefs.getDeviceId();
        item=new StringItem("Installation ID",str , Item.PLAIN);
        item.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_BEFORE);
        fm.append(item);
        item=new StringItem("Release Date","3/21/2010" , Item.PLAIN);
        item.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_BEFORE);
        fm.append(item);
        item=new StringItem("Version","2.1" , Item.PLAIN);
        item.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_BEFORE);
        fm.append(item);

        str=settings.getValue("Help","MAIN");
        // Falls back to a built-in line when no help text is configured.
        if (str.length() == 0) str="Visit companion website www.acmejournal.example for extended functionality on your mobile application";
        item=new StringItem("", str , Item.PLAIN);
        item.setFont(Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_ITALIC,Font.SIZE_SMALL));
        item.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_BEFORE);
        fm.append(item);
        return fm;
     }



    /**
     * msgStr, when non-empty, replaces the description text; registerCommand passes error text
     * this way to show it above the pairing instructions.
     */
    private Displayable buildSyncScreen(String msgStr) {
        String descStr="Print, Email, Edit, Backup, Export and Analyze your data from your PC by synchronizing it to the companion website www.acmejournal.example. ";
        String loginStr="Login to your acmejournal.example account and get pairing code from the settings menu. Then press Register to initiate registration.";
        String exportStr="Save the data on phone to your acmejournal.example account.";
        String importStr="Restore data from your acmejournal.example account to the phone.";
        String emailStr="Sends data to your registered email address.";
                  
        String tmpStr;
        if(msgStr.length()>0) descStr=msgStr;
        Form fm=new Form("Sync to Website");
        String pcId=prefs.getCommon("PC");
        tmpStr="TEST 3"+pcId;
        // With a stored pairing code the screen offers Upload, Reload and Email buttons, each
        // handled by the item commandAction; without one it asks for a pairing code and offers
        // Register.
        if(pcId.length()>0) {
            fm.addCommand(backCommand);
            fm.setCommandListener(this);
            StringItem exportDrataTecItem=new StringItem("Upload",exportStr, Item.BUTTON);
            exportDrataTecItem.setLayout(Item.LAYOUT_EXPAND);
            exportDrataTecItem.setDefaultCommand(uploadCommand);
            exportDrataTecItem.setItemCommandListener(this);
            fm.append(exportDrataTecItem);
            StringItem importDrataTecItem=new StringItem("Reload",importStr, Item.BUTTON);
            importDrataTecItem.setLayout(Item.LAYOUT_EXPAND);
            importDrataTecItem.setDefaultCommand(reloadCommand);
            importDrataTecItem.setItemCommandListener(this);
            fm.append(importDrataTecItem);
            StringItem emailItem=new StringItem("Email",emailStr, Item.BUTTON);
            emailItem.setLayout(Item.LAYOUT_EXPAND);
            emailItem.setDefaultCommand(emailSyncCommand);
            emailItem.setItemCommandListener(this);
            fm.append(emailItem);
        }else{
            fm.addCommand(backCommand);
            fm.addCommand(registerCommand);
            fm.setCommandListener(this);
            // Numeric, at most 7 characters; registerCommand rejects an empty entry but does no
            // other check.
            pairingCodeField= new TextField("Pairing Code", ""
                  , 7, TextField.NUMERIC );
            pairingCodeField.setLayout(Item.LAYOUT_VCENTER | Item.LAYOUT_CENTER);
            fm.append(pairingCodeField);
            tmpStr=descStr+loginStr;
            StringItem infoItem=new StringItem("Registration",tmpStr, Item.PLAIN);
            infoItem.setFont(Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_ITALIC,Font.SIZE_SMALL));
            fm.append(infoItem);
        }
        return fm;
     }    
     

    /**
     * The message depends on settings.getDaysLeft(): 0 means activated, a negative value means
     * expired, a positive value means days left in the trial. For example 5 gives "This trial
     * installation will expire in 5 days." followed by the activation instructions.
     */
    public final Displayable buildActivationScreen() {
        Form fm;
        String msgStr;
        int daysLeft =0;
        fm=new Form("Activate License");
        fm.addCommand(cancelCommand);
        fm.addCommand(activateCommand);
        fm.setCommandListener(this);
        // Allows up to 12 digits; activateCommand treats exactly 12 as an offline key and any
        // other non-empty length as a key to check online.
        licenseField= new TextField("License Number", ""
       	    , 12, TextField.NUMERIC );
        licenseField.setLayout(Item.LAYOUT_VCENTER | Item.LAYOUT_CENTER);
        fm.append(licenseField);
        daysLeft=settings.getDaysLeft();

        if(daysLeft==0){
            msgStr="This installation is activated. No action is needed.\n";
        }else if (daysLeft<0) {
            msgStr="This installation requires activation. No new data can be added without activation.\n";
        }else{
            msgStr="This trial installation will expire in " + daysLeft + " days.\n";
        }
        if(daysLeft!=0){
            msgStr +="Please enter your License Number and press Activate to initiate activation over the internet. acmejournal.example will be contacted.\n";
            msgStr +="Press Cancel to continue to use the trial version.";
        }
        fm.append(new StringItem("Activate", msgStr));
        return fm;
     }     
     
     
    /**
     * Fills the transfer log first with "option" records, then with "data" and "delete" records,
     * and returns how many data and delete records were written; option records are not counted.
     */
    private int writeRecords(TransferLog log, Gauge progress) {
        int dataCount=0;
        int outCount=0;
        DataTable  tab;
        String tmpStr;

        try {
            // "Options"/"SYNC" holds a comma-separated list of option keys, and each key's value
            // is read from the same "Options" section. Any exception in this block is swallowed,
            // so the data records are still written.
            String options=settings.getValue("Options","SYNC");
            tmpStr="Options "+options;
            Vector optionVect=AppContext.split(options,',');
            String key;
            Enumeration optionList=optionVect.elements();
            while (optionList.hasMoreElements()) {
                key=(String)optionList.nextElement();
                String value=settings.getValue("Options",key);
                String[] tmpRow={"option",key,value};
                log.addRecord("option",key,tmpRow );
            }
        } catch (Exception e) {
        }	        
        
        try {
            // First pass only counts rows so that the gauge maximum matches the second pass; for
            // example a table with 3 owner rows and 1 deleted row sets the maximum to 4.
            Enumeration tables= dataStore.getTables();
            while (tables.hasMoreElements()) {
                tab=(DataTable) tables.nextElement();
                dataCount+=(new TransferList(tab,"Owner")).getSize();
                dataCount+=(new TransferList(tab,"Deleted")).getSize();
            }
            progress.setMaxValue(dataCount);

            tables= dataStore.getTables();
            while (tables.hasMoreElements()) {
                tab=(DataTable) tables.nextElement();
                TransferList list=new TransferList(tab,"Owner");
                String[] tmpRow;
                for(int ptr=0;ptr<list.getSize();ptr++){
                	tmpRow=list.readItem(ptr);
                	// Null rows are skipped and not counted, so the return value can be lower than
                	// the gauge maximum.
                	if(tmpRow!=null){
                        log.addRecord("data",tab.name,tmpRow );
                        outCount++;
                        progress.setValue(outCount);
                    }
                }
                list=new TransferList(tab,"Deleted");
                for(int ptr=0;ptr<list.getSize();ptr++){
                	tmpRow=list.readItem(ptr);
                	if(tmpRow!=null){
                        log.addRecord("delete",tab.name,tmpRow );
                        outCount++;
                        progress.setValue(outCount);
                    }
                }
               
            }
        } catch (Exception mye) {
            // do nothing
        }    
        return (outCount);
    }


    	    
    /**
     * A null first command is replaced by cancelCommand so the form always has a way out; the
     * second command is optional.
     */
    private void showMessageWithCommands(String title,String mess, Command cmd1, Command cmd2) {
        Form fm;
        StringItem item;
        String tmpStr="showMessageDlg "+title+mess;
        fm=new Form(title);
        fm.setCommandListener(this);
        if(cmd1==null) cmd1=cancelCommand;
        fm.addCommand(cmd1);
       	if(cmd2!=null) fm.addCommand(cmd2);
        item=new StringItem(title,mess, Item.PLAIN);
        item.setFont(Font.getFont(Font.FACE_MONOSPACE,Font.STYLE_PLAIN,Font.SIZE_SMALL));
        fm.append(item);
        display.setCurrent(fm);
    }

    private void showMessage(String title,String mess) {
        showMessageWithCommands(title,mess,cancelCommand,null);
    }

  	/**
  	 * Copies the reply SyncTask left in "TmpDB" into "TmpDB2", then acts on its "xfr" status, msg
  	 * and type values according to which result command arrived.
  	 */
  	private void handleSyncResult(Command cmd){
  		String msg,action,status,pc,typeStr;
        String tmpStr;
        TransferLog xfrLog=new TransferLog("TmpDB");
        xfrLog.resetMarker();
        TransferLog readLog=new TransferLog("TmpDB2");
        readLog.clear();
        Gauge gauge=showProgressGauge("Reading",2);
        readLog.importRecords(xfrLog,gauge);
        readLog.resetMarker();
        status=readLog.lookupValue("xfr","status");
        msg=readLog.lookupValue("xfr","msg");
        action=readLog.lookupValue("xfr","action");
        pc=readLog.lookupValue("xfr","pc");
        typeStr=readLog.lookupValue("xfr","type");
        tmpStr="action:"+action+"\t status:"+status+"\t msg:"+msg;
        readLog.close();xfrLog.close();
        if(!(status.equals("ok"))) {
            // After an upload-type sync the server may answer "unpair"; clearing "PC" makes the
            // next showMainMenu offer the registration screen again.
            if (cmd == SyncTask.resetSyncCommand && status.equals("unpair")) {
       	        prefs.setCommon("PC","");
       	    }
 	        showMessageWithCommands("ERROR","Syncronization failed. "+msg, okCommand, null);
            return;
        }
        // The pairing code is stored only after the server confirms registration, taken from the
        // field the user typed into rather than from the reply's "pc" value.
        if(cmd==SyncTask.registerSyncCommand){
            if(pairingCodeField != null) {
                pc=pairingCodeField.getString();
                if(pc.length()>0){
                	tmpStr="TEST 1"+pc;
                    prefs.setCommon("PC",pc);
          	    }
            }
        }
        tmpStr="To replace all entries on phone with entries received from acmejournal.example, click Replace. ";
        
        // reset transfer after upload
        if(cmd==SyncTask.resetSyncCommand){
       	    // Deleted rows were sent in the upload, so their local deletion logs are purged only
       	    // after a successful reply.
       	    purgeDeletedRecords();
        }
	    // For "both" and "download" types the user can choose Replace, which runs importDownloaded
	    // on the records now held in "TmpDB2".
	    if((cmd==SyncTask.resetSyncCommand) && (typeStr.compareTo("both")==0 || typeStr.compareTo("download")==0)){
	   	    tmpStr +=msg;
	        showMessageWithCommands("Load Data", tmpStr, cancelCommand, replaceCommand);
	        return;
	    }else{
        	showMessageWithCommands("Info",msg,okCommand, null);
        	return;
        }
    }

    /**
     * Reads the title from the first comma field of "MenuItem"/root and the child ids from
     * "MenuGroup"/root. Each child row with 4 fields becomes a leaf with a MenuAction built from
     * fields 2 and 3; one with 3 fields becomes a plain leaf at level 0, or a submenu loaded from
     * the group named in field 2 when itemLvl is above 0. Rows of any other size are skipped.
     */
    private MenuNode loadMenu(String root,int itemLvl) {
    	Vector itemVect;
    	Vector rowVect;
       	String tmpStr="load menu "+root;
       	String itemStr=settings.getValue("MenuItem",root);
        itemVect=AppContext.split(itemStr,',');
        String menuTitle=root;
        if(itemVect.size()>0) menuTitle=(String)itemVect.elementAt(0);
        MenuNode menuItem;
        MenuNode loadItem;
        menuItem= new MenuNode(root,menuTitle);

        String menuID,menuTxt;
        String menuStr=settings.getValue("MenuGroup",root);
        Vector menuList=AppContext.split(menuStr,',');
        if(menuList.size()==0)
        	tmpStr="Invalid menuID "+root +" - "+menuStr;
        tmpStr="load menu count "+menuList.size();
        Enumeration menuEnum=menuList.elements();
        while (menuEnum.hasMoreElements()) {
            menuID=(String)menuEnum.nextElement();
            menuStr=settings.getValue("MenuItem",menuID);
            tmpStr="load menu item "+menuID+" - "+menuStr;
            rowVect=AppContext.split(menuStr,',');
            if (rowVect.size()==4) {
            	tmpStr="load leaf menu with action "+root;
            	MenuAction menuLeafAction=new MenuAction((String)rowVect.elementAt(2),(String)rowVect.elementAt(3));
                loadItem= new MenuNode(menuID,(String)rowVect.elementAt(0),(String)rowVect.elementAt(1)); 
                menuItem.addItem(loadItem, menuLeafAction);
            }else if (rowVect.size()==3 && itemLvl==0) {
            	tmpStr="load leaf menu"+root;
                loadItem= new MenuNode(menuID,(String)rowVect.elementAt(0),(String)rowVect.elementAt(1)); 
                menuItem.addItem(loadItem);
            }else if (rowVect.size()==3 && itemLvl>0) {
            	tmpStr="load child menu "+root;
                menuTxt=(String)rowVect.elementAt(2);
            	// Recursion lowers itemLvl each time, so depth is bounded; from 3, groups nest at
            	// most three levels before three-field rows turn into leaves.
            	MenuNode childMenu=loadMenu(menuTxt,itemLvl-1);
                loadItem= new MenuNode(menuID,(String)rowVect.elementAt(0),(String)rowVect.elementAt(1)); 
                menuItem.addItem(loadItem,childMenu);
            }else{
            	tmpStr = "Invalid menuItem "+root +" - "+menuStr;
            }
        }
        return menuItem;
    }
    
    /**
     * Removes each table's "Deleted" log records and closes each store before moving to the next
     * table.
     */
    private void purgeDeletedRecords(){
    	DataTable  tab;
    	LogStore log;
        String selection ="Deleted";
    	Enumeration fetchList= this.dataStore.getTables();
        while (fetchList.hasMoreElements()) {
            tab=(DataTable) fetchList.nextElement();
            log=new LogStore(tab.getName(),selection);
            log.deleteRecords();
            log.close(); log=null;
        }
  
    }
    
    /**
     * Loads the records that handleSyncResult copied into "TmpDB2": options first, then each
     * table's owner rows. The gauge maximum is set to the count returned by putAndCount.
     */
    private void importDownloaded() {
        Form fm;
        Gauge progressBar;
    	int loadCount;
        String tmpStr="Loading data";
        DataTable  tab;

       	fm=new Form("Synchronize Data");
        fm.append(new StringItem(" ",tmpStr));
        progressBar=new Gauge("Progress:",true,100,Gauge.CONTINUOUS_IDLE);
        fm.append(progressBar);
        display.setCurrent(fm);

   	    loadCount=0;
        TransferLog readLog=new TransferLog("TmpDB2");
        int totalCount=readLog.putAndCount("","");
        progressBar.setMaxValue(totalCount);
        loadCount+=settings.loadOptions(readLog,progressBar);
        Enumeration fetchList= dataStore.getTables();
        while (fetchList.hasMoreElements()) {
            tab=(DataTable) fetchList.nextElement();
            TransferList list=new TransferList(tab,"Owner");
            loadCount+=list.loadSyncData(readLog,progressBar);
            list.close();
        }
        readLog.close(); 
        // Rebuilds the menu after loading, since downloaded options can change the menu
        // configuration.
        showMainMenu();
        menuScreen.setRoot(rootMenu);
        tmpStr="Downloaded count:"+totalCount+" Loaded count:"+loadCount;
  }

    
   /**
    * After the branch for the specific command, a second check by command type runs for every
    * command, so BACK-type commands such as backCommand and cancelCommand also call
    * menuScreen.goBack(), and EXIT-type commands such as refuseCommand end the application.
    */
   public void commandAction(Command aCommand, Displayable displayable) {
    	int commandType;
    	Gauge progressBar;
    	Form fm;
        String tmpStr;
    	if (aCommand == refuseCommand) { 
            // Clearing the disclaimer makes the terms appear again at the next start.
            settings.resetDisclaimer();
            destroyApp(false);
            notifyDestroyed();
        } else if (aCommand == acceptCommand) {
        	startInitTask(false);
        } else if (aCommand == MenuScreen.menuBackCommand) {
            if (rootMenu!=null) { //no menu found otherwise
        	    MenuNode selected=menuScreen.getCurrentNode();
                if (selected!=null) {
        	        // Reloads the selected node's group with depth 3 so that submenus built as
        	        // plain leaves at depth 0 get their children.
        	        MenuNode refreshedmenu=loadMenu(selected.menuId,3);
                    selected.replaceChildren(refreshedmenu);
                    menuScreen.setRoot(refreshedmenu);
                    menuScreen.show();
                }
            }
        } else if (aCommand == resetCommand) {
            // Reloads with a gauge that is never shown, then exits, so the cleared state takes
            // effect at the next launch.
            AppContext.reset();
            settings.clear();
            Gauge gauge=new Gauge("tmp",false,10,Gauge.CONTINUOUS_IDLE);
            loadStore(gauge);
            showMainMenu();
            menuScreen.setRoot(rootMenu);
            destroyApp(false);
            notifyDestroyed();
        } else if (aCommand== activateCommand) {
            String key;
            key=licenseField.getString();
            // An empty key just shows a fresh activation screen, which also replaces licenseField.
            if(key.length()<1){
                display.setCurrent(buildActivationScreen());
            }else if(key.length()==12) {
                // offline activation: digits 4..7 of the license must match the masked installation id
                String ekey,dkey;
                int kmid=1;
                int mid=2;
                ekey="";
                dkey="";
                try {
                    // Characters 4 to 7 of the key are compared with the installation id after
                    // masking it with 0x270f. For example, key "123456781234" gives ekey "5678"
                    // and kmid 5678, which must equal the masked id. The differing defaults 1 and
                    // 2 leave the values unequal when the key digits cannot be parsed.
                    ekey=key.substring(4,8);
                    kmid=Integer.parseInt(ekey);
                    dkey=prefs.getDeviceId();
                    mid=Integer.parseInt(dkey);
                    mid &=0x270f;
                    tmpStr="lic "+key+" mymid "+dkey+" imid "+kmid +" newmid "+mid;
                } catch (Exception e) {
                    tmpStr="MID "+kmid +" newmid "+mid;
                }

                if (kmid==mid) {
                    // An expiry of 0 is stored and the menu is rebuilt from the new settings.
                    settings.setExpiry(0);
                    showMainMenu();
                    showMessage("Info","Activation Successfully completed");
                } else {
                    showMessage("ERROR","Invalid Activation Key");
                }
            }else{
                fm=new Form("Activation in Progress");
                progressBar=new Gauge("Progress:",true,100,Gauge.CONTINUOUS_IDLE);
                fm.append(progressBar);
                // Clears the shared "TmpDB" log before SyncTask mode 2 sends the license, device
                // id, menu group, days left and platform name.
                TransferLog xfrLog=new TransferLog("TmpDB");
                xfrLog.clear();
                Hashtable xfr=new Hashtable();
                xfr.put("xfrlic",key);
                xfr.put("xfrid",prefs.getDeviceId());
                xfr.put("xfrvers","2.1");
                xfr.put("xfrroot",settings.getMenuGroup());
                xfr.put("xfrexp",Integer.toString(settings.getDaysLeft()));
                xfr.put("xfrplat",System.getProperty("microedition.platform"));
                SyncTask t1=new SyncTask(this,fm,xfr,xfrLog,2,progressBar);
                t1.start();
            }
        } else if (aCommand== registerCommand) {
            String entryCode;
            Date date = new Date();
            String regDate;
            if(pairingCodeField == null){
                display.setCurrent(buildSyncScreen("ERROR: INVALID CODE 1. "));
            }else{
	            // The current time in milliseconds serves as the registration password; it is
	            // stored as "PCPW" before sending so that later syncs can send the same value.
	            regDate=Long.toString(date.getTime());
	            entryCode=pairingCodeField.getString();
	            tmpStr="PC "+entryCode;
	            if(entryCode.length()<1){
	                display.setCurrent(buildSyncScreen("ERROR: INVALID CODE 2. "));
	            }else {
	                prefs.setCommon("PCPW", regDate);
	                fm=new Form("Register");
	                progressBar=new Gauge("Progress:",true,100,Gauge.CONTINUOUS_IDLE);
	                fm.append(progressBar);
		        	TransferLog xfrLog=new TransferLog("TmpDB");
		        	xfrLog.clear();
	            	Hashtable xfr=new Hashtable();
	            	xfr.put("xfrpc",entryCode);
	            	xfr.put("xfrpw",regDate);
	            	// Registration sends the "DevID" common preference, whereas activation sends
	            	// getDeviceId().
	            	xfr.put("xfrid",prefs.getCommon("DevID"));
	            	xfr.put("xfrvers","2.1");
	            	xfr.put("xfrroot",settings.getMenuGroup());
	            	xfr.put("xfrplat",System.getProperty("microedition.platform"));
	            	SyncTask t1=new SyncTask(this,fm,xfr,xfrLog,1,progressBar);
	            	t1.start();
	            }
            }
        } else if (aCommand == SyncTask.resetSyncCommand) {
        	handleSyncResult(SyncTask.resetSyncCommand);
        } else if (aCommand == SyncTask.registerSyncCommand) {
        	handleSyncResult(SyncTask.registerSyncCommand);
        } else if (aCommand == SyncTask.resultAcceptCommand || aCommand == SyncTask.activateResultCommand) {
            // Same import from "TmpDB" into "TmpDB2" as in handleSyncResult, but here the reply is
            // treated as an activation result.
            TransferLog xfrLog=new TransferLog("TmpDB");
            TransferLog readLog=new TransferLog("TmpDB2");
            readLog.clear();
            Gauge gauge=showProgressGauge("Reading",2);
           	readLog.importRecords(xfrLog,gauge);
            readLog.resetMarker();
            xfrLog.close(); xfrLog=null;
            String status,msg,action,expiryStr;
            status=readLog.lookupValue("xfr","status");
            msg=readLog.lookupValue("xfr","msg");
            action=readLog.lookupValue("xfr","action");
            expiryStr=readLog.lookupValue("xfr","expiry");
	        tmpStr="action:"+action+"\t status:"+status+"\t expiry:"+expiryStr+"\t msg:"+msg;
            // Success requires both an "ok" status and a non-empty expiry. A bad expiry number is
            // swallowed and the config is still loaded. The store reloads only when loadConfig
            // reports more than zero entries loaded.
            if((status.equals("ok")) && (expiryStr.length()!=0)) {
                try {
                    settings.setExpiry(Integer.parseInt(expiryStr));
                } catch (Exception e) {
                    tmpStr="Invalid expiry "+expiryStr;
                }
                gauge=showProgressGauge("Initializing",2);
                if(readLog.loadConfig(settings,gauge)>0){
                    loadStore(gauge);
                }
                readLog.close();
                showMainMenu();
                showMessage("Info","Activation Successfully completed");
            } else {
                readLog.close();
                showMessage("ERROR","Activation failed. "+msg);
            }
        } else if (aCommand == SyncTask.connectErrorCommand) {
        	showMessage("ERROR","Cannot connect to server");
        } else if (aCommand == backCommand || aCommand == cancelCommand) {
            // rebuilt, so that the menu's screens hold the pairing code and license fields read here
            showMainMenu();
           	menuScreen.setRoot(rootMenu);
        } else if (aCommand == loadCommand) {
            TransferLog readLog=new TransferLog("TmpDB2");
		    Gauge gauge=showProgressGauge("Initializing",2);
          	// Reloads the store and menu only when the downloaded config loaded at least one
          	// entry; otherwise the current menu root is kept.
          	if(readLog.loadConfig(settings,gauge)>0){
                loadStore(gauge);
                showMainMenu();
          	}
            menuScreen.setRoot(rootMenu);
        } else if (aCommand == replaceCommand) {
        	importDownloaded();
        } else if (aCommand == okCommand) {
        	showMainMenu();
        	menuScreen.setRoot(rootMenu);
       }

       // Runs for every command, including those handled above.
       if ((commandType=aCommand.getCommandType())== Command.BACK) {
            menuScreen.goBack();
        } else if (commandType==Command.EXIT) {
            destroyApp(false);
            notifyDestroyed();
        } 
    }


    /**
     * Handles item commands from the sync and About screens. A sync clears "TmpDB", writes local
     * records except for Download, then starts SyncTask mode 3 with the pairing credentials and a
     * transfer type: Upload sends "upload", Download "download", Reload "both" and Email "email".
     */
    public void commandAction(Command aCommand, Item item) {
    	Form fm;
    	Gauge progressBar;
        String tmpStr;
        if (aCommand==uploadCommand || aCommand==downloadCommand || aCommand==reloadCommand|| aCommand==emailSyncCommand) {
        	int n,outCount;
        	fm=new Form("Synchronize Data");
            fm.append(new StringItem(" ","Prepare data for upload"));
            progressBar=new Gauge("Progress:",true,100,Gauge.CONTINUOUS_IDLE);
            fm.append(progressBar);
            display.setCurrent(fm);
            n=0;
    		outCount=0;
    		TransferLog xfrLog=new TransferLog("TmpDB");
        	xfrLog.clear();
       		// n is read after the gauge is made with maximum 100 but before writeRecords resets
       		// it, so the final maximum is 100 plus the records written; 40 records give 140.
       		n=progressBar.getMaxValue();
        	if(aCommand==uploadCommand || aCommand==reloadCommand  || aCommand==emailSyncCommand ) outCount+=writeRecords(xfrLog,progressBar);
        	progressBar.setMaxValue(n+outCount);
       		// The log's read position is reset after writing so that SyncTask reads it from the
       		// start.
       		xfrLog.resetMarker();
        	Hashtable xfr=new Hashtable();
        	xfr.put("xfrpc",prefs.getCommon("PC"));
           	xfr.put("xfrpw",prefs.getCommon("PCPW"));
           	xfr.put("xfrid",prefs.getCommon("DevID"));
           	xfr.put("xfrvers","2.1");
           	xfr.put("xfrroot",settings.getMenuGroup());
           	if(aCommand==uploadCommand)
           		xfr.put("xfrtype","upload");
           	else if(aCommand==downloadCommand)
           		xfr.put("xfrtype","download");
           	else if(aCommand==reloadCommand)
           		xfr.put("xfrtype","both");
           	else if(aCommand==emailSyncCommand)
           		xfr.put("xfrtype","email");
        	SyncTask t1=new SyncTask(this,fm,xfr,xfrLog,3,progressBar);
        	t1.start();
                
		} else if (aCommand == websiteCommand ) { 
            // platformRequest can throw when the platform cannot handle the URL; the exception is
            // swallowed and the screen stays as it was.
            try {
            	platformRequest("http://www.acmejournal.example/");
            } catch (Exception e) {
            	tmpStr="platformRequest goto "+e.toString();
            }
		} else if (aCommand == supportEmailCommand ) { 
            try {
                platformRequest("mailto:support@acmejournal.example");
            } catch (Exception e) {
	        	tmpStr="platformRequest email "+e.toString();
            }
		}
	}
    
   
}
