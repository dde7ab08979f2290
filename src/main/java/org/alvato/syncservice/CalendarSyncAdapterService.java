/*
 * Runs a two-way sync between an OpenERP server's crm.meeting records (and, behind a setting,
 * crm.phonecall records) and dedicated Android calendars. A bound service hands the sync framework
 * the binder of one shared CalendarSyncAdapter. performSync loads connection settings and finds or
 * creates the local calendar, then reads local event instances and logs in over XML-RPC. It
 * removes on each side what vanished on the other since the previous run, adds missing server
 * events locally (expanding recurrences), and pushes local-only events to the server. Every list
 * lives in static fields, and the old* lists saved at the end of one run drive the deletion checks
 * of the next.
 */
package org.alvato.syncservice;

import android.accounts.Account;
import android.accounts.OperationCanceledException;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.text.format.DateUtils;
import android.util.Log;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.alvato.ObscuredSharedPreferences;
import org.alvato.OpenErpConnect;
import org.alvato.R;
import org.xmlrpc.android.XMLRPCClient;
import org.xmlrpc.android.XMLRPCException;

@SuppressLint("NewApi")
public class CalendarSyncAdapterService extends Service {
	
	/**
	 * Name of the preferences file from which refreshPreference reads the sync period.
	 */
	private static final String SYNC_INFO = "Sync_Info" ;
	/**
	 * Pattern shared by convertStringDateToLong and both getDateTimeStr methods; every time string
	 * passed between the helpers below uses it.
	 */
	private static final String DATE_TIME_FORMAT ="yyyy-MM-dd HH:mm:ss" ;
	/**
	 * Connection settings, overwritten by refreshPreference at the start of each performSync
	 * before the login URL is built.
	 */
	private static String connectionType;
	private static String address;
	private static int port;
	private static String dbName;
	private static String login;
	private static String pass;
	private static String portText;
	private static long period;
	/**
	 * Titles of local meeting instances, appended by readCalendar in the same order as the list it
	 * returns, so index i names element i of listeMeetingsAndroid; verifAddServer and
	 * comparForDeleteAndroid rely on that pairing.
	 */
	private static List<String>  listeNomEventMeetingERP ;
	/**
	 * Titles of local phone-call instances, kept parallel to listePhoneCallAndroid in the same
	 * way.
	 */
	private static List<String> listeNomEventPhoneCallERP ;
	/**
	 * Titles of server phone calls collected in performSync; verifAddServer uses them as the set
	 * already present on the server.
	 */
	private static List<String> listeNomEventPhoneCallCalendar ;
	/**
	 * Titles of every server meeting read in the current run, recurring or not; verifAddServer
	 * uses them as the set already present on the server.
	 */
	private static List<String> listeNomEventMeetingCalendar ;
	/**
	 * Server records from the latest read; at the end of a connected run they become
	 * oldlisteEventsMeetingERP.
	 */
	private static List<HashMap<String, Object>> listeEventsMeetingERP ;
	private static List<HashMap<String, Object>> listeEventsPhoneCallERP;
	/**
	 * Server records from the previous run; null until a first connected run finishes, which
	 * disables comparForDeleteAndroid.
	 */
	private static List<HashMap<String, Object>> oldlisteEventsMeetingERP ; 
	private static List<HashMap<String, Object>> oldlisteEventsPhoneCallERP;
	/**
	 * Local meeting instances from the previous run; null until a first run finishes, which
	 * disables compareForDeleteServer.
	 */
	private static List<Events> oldlisteMeetingsAndroid;
	private static List<Events> listePhoneCallAndroid;
	private static List<Events> oldlistePhoneCallAndroid ;
	private static List<Events> listeMeetingsAndroid;
	/**
	 * Language passed as context to the first crm.meeting read only.
	 */
	private static String context_lang;
	/**
	 * Local calendar ids as strings, or "false" when getCalendars found no calendar with the
	 * expected name.
	 */
	private static String IdMeetingCalendar;
	private static String idPhoneCallCalendar;
	private static final String ACCESS_INFO = "OpenERP_Access";
	/**
	 * Guards the lazy creation in onCreate so concurrent calls build only one adapter.
	 */
	private static final Object sSyncAdapterLock = new Object();
	private static CalendarSyncAdapter sSyncAdapter = null;
	/**
	 * Set at the start of performSync; the calendar helpers below read it instead of taking a
	 * resolver, so they need performSync to have set it first.
	 */
	private static ContentResolver mContentResolver = null;
	/**
	 * Sized only by the pre-Froyo branch of getCalendars.
	 */
	private static MyCalendar[] m_calendars;

 @Override
 public void onCreate() {
	 
	    synchronized (sSyncAdapterLock) {
	
	      if (sSyncAdapter == null) {
   
	        sSyncAdapter = new CalendarSyncAdapter(getApplicationContext(), true);
	      }
	     }
	    
	  }
 @Override
 public IBinder onBind(Intent intent) {
   // The framework calls onCreate before onBind, so the adapter built there is available here.
   return sSyncAdapter.getSyncAdapterBinder();
 }

 /**
  * Performs one sync pass. It prepares the local calendars and lists, then logs in. For meetings
  * it deletes on each side what disappeared on the other since the last run, then re-reads the
  * server. It adds missing server meetings locally and pushes local-only ones to the server.
  * Finally it saves the current lists for the next run.
  */
 @SuppressLint("NewApi")
 static void performSync(Context context, Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) throws OperationCanceledException {
	    final SharedPreferences prefAccuracy = PreferenceManager.getDefaultSharedPreferences(context);
		// The "Settings" flag turns on the phone-call calendar; it is false when unset.
		boolean checkPhoneCallsCalendar = prefAccuracy.getBoolean("Settings",false);
		// Rebuilt every run because readCalendar appends to the first two lists, and stale titles
		// would break their pairing with the event lists.
		listeNomEventMeetingERP = new ArrayList<String>() ;
		listeNomEventPhoneCallERP =new ArrayList<String>();
		listeNomEventMeetingCalendar = new ArrayList<String>() ;
		listeNomEventPhoneCallCalendar =new ArrayList<String>();
		// Must run before the login URL is built, since it fills connectionType, address, port and
		// the credentials.
		refreshPreference(context);
		mContentResolver= context.getContentResolver();
		// creation du/des calendriers
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
            IdMeetingCalendar = getCalendars(context.getString(R.string.meetingCalendar));
            if(IdMeetingCalendar.equals("false")){
            	doCreateCalendarHigherAPI(account, context.getString(R.string.meetingCalendar),context);
            }
            // Reads instances from one year before now to one year after, so events outside that
            // window take part in no comparison.
            listeMeetingsAndroid = readCalendar(context,IdMeetingCalendar) ;
            if(checkPhoneCallsCalendar == true){
                idPhoneCallCalendar = getCalendars(context.getString(R.string.phoneCallCalendar));
                if(idPhoneCallCalendar.equals("false")){
                	doCreateCalendarHigherAPI(account, context.getString(R.string.phoneCallCalendar),context);
                }
                listePhoneCallAndroid = readCalendar(context,idPhoneCallCalendar);
            }
			
			
			
		}else{
            IdMeetingCalendar = getCalendars(context.getString(R.string.meetingCalendar));
            if(IdMeetingCalendar.equals("false")){
                createNewCalendarLowAPI(context.getString(R.string.meetingCalendar), account.name);
                IdMeetingCalendar = getCalendars(context.getString(R.string.meetingCalendar));
            }
            listeMeetingsAndroid = readCalendar(context,IdMeetingCalendar) ;
            if(checkPhoneCallsCalendar == true){
                idPhoneCallCalendar = getCalendars(context.getString(R.string.phoneCallCalendar));
                if(idPhoneCallCalendar.equals("false")){
                    createNewCalendarLowAPI(context.getString(R.string.phoneCallCalendar), account.name);
                    idPhoneCallCalendar = getCalendars(context.getString(R.string.phoneCallCalendar));
                }
                listePhoneCallAndroid=  readCalendar(context,idPhoneCallCalendar);
            }
		}
		// Stays -1 if login fails; otherwise it holds the server's user id, against which each
		// record's owner is compared.
		Integer id = -1;
		OpenErpConnect connection = null ;
		URL loginUrl;
		XMLRPCClient client;
		try {
			loginUrl = new URL(connectionType,address, port, "/xmlrpc/common");
			client = new XMLRPCClient(loginUrl);
			// A successful login answers the numeric user id.
			id = (Integer) client.call("login", dbName, login, pass);
			connection = new OpenErpConnect(connectionType, address, port, dbName, login, pass, id);
		
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (XMLRPCException e1) {
			e1.printStackTrace();
		} catch (ClassCastException e2) {
			// a refused login answers false
			e2.printStackTrace();
		}
		// Any failure above leaves connection null. The user then gets an error notification, and
		// neither deletions, additions nor the saving of old lists take place.
		if(connection == null){
			String ns = Context.NOTIFICATION_SERVICE;
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(ns);
			CharSequence tickerText = context.getString(R.string.titleNotificationSynchroStart);
			Notification notification = new Notification(R.drawable.ic_launcher, tickerText, System.currentTimeMillis());
			// The error is posted under the same id 42, so it replaces any notification already
			// shown under that id.
			notificationManager.cancel(42);
			CharSequence from = context.getString(R.string.errorSynchro);
			CharSequence message = context.getString(R.string.tvImpossibleConnection );
			notification = new Notification( R.drawable.ic_launcher, from, System.currentTimeMillis());
			notification.setLatestEventInfo(context, from, message, null);
			// Vibration pattern as alternating wait and vibrate times in ms: wait 0 (index 0 is
			// left at its default), vibrate 200, pause 100, vibrate 200, pause 100, vibrate 200.
			long[] vibrate = new long[6]; 
			vibrate[1] = 200;
			vibrate[2] = 100;
			vibrate[3] = 200;
			vibrate[4] = 100;
			vibrate[5] = 200;
			notification.vibrate = vibrate;
			// Auto-cancel removes the notification once the user taps it.
			notification.flags = Notification.FLAG_AUTO_CANCEL;
			notificationManager.notify(42, notification);
		}
		else if(connection.search("crm.meeting") != null){
		Integer[] tab = connection.search("crm.meeting");
		
		// This first read uses a short field list and serves only for detecting server-side
		// deletions against last run's list.
		listeEventsMeetingERP=connection.read("crm.meeting",
				tab,
				new String[] {"id", "user_id", "name", "date", "date_deadline", "description", "location" }, context_lang);
		// Server deletions are applied locally first. compareForDeleteServer then gets the list
		// just read, so records already gone from the server cannot match there.
		comparForDeleteAndroid(oldlisteEventsMeetingERP,listeEventsMeetingERP,listeMeetingsAndroid,listeNomEventMeetingERP);
		compareForDeleteServer(oldlisteMeetingsAndroid, listeMeetingsAndroid,connection, listeEventsMeetingERP,"crm.meeting");
		 // Read again after the unlinks above so the list reflects them; this time the recurrence
		 // fields are included.
		 tab = connection.search("crm.meeting");
		 listeEventsMeetingERP =
		 connection.read("crm.meeting", tab, new String[] {"id", "user_id",
		 "name", "date", "date_deadline", "description", "location",
		 "rrule_type",
		 "end_type", "count", "duration", "interval" ,"end_date"}, null);
		 // Titles whose recurrence was already expanded in this run, so a second recurring record
		 // with the same title adds nothing.
		 List<String> listerecurrMeetingERP = new ArrayList<String> () ;
		 for(int i = 0 ; i < listeEventsMeetingERP.size();i++){
			 	Integer idUser =0;
			 	// An unassigned meeting has user_id false; its owner is then taken from create_uid
			 	// via perm_read. Both fields come back as arrays whose first element is used as
			 	// the id.
			 	if(listeEventsMeetingERP.get(i).get("user_id").equals(false))	{
			 		List<HashMap<String, Object>> create_uid = connection.perm_read("crm.meeting", new Integer[] {(Integer) listeEventsMeetingERP.get(i).get("id")}, new String[] {"create_uid" }, null);
			 		idUser = (Integer) ((Object[]) create_uid.get(0).get("create_uid"))[0];
			 	}else{
			 	idUser = (Integer) ((Object[]) listeEventsMeetingERP.get(i).get("user_id"))[0];
			 	}
		     String title = listeEventsMeetingERP.get(i).get("name").toString();
		     // Every server title goes into the server-name set, whether or not an event is added
		     // locally.
		     listeNomEventMeetingCalendar.add(title);
		     String begin = listeEventsMeetingERP.get(i).get("date").toString();
		     String end = listeEventsMeetingERP.get(i).get("date_deadline").toString();
		   	 // The server string is parsed as local time, then shifted forward by the zone offset;
		   	 // with a +2h zone, 08:00:00 becomes 10:00:00.
		   	 begin = getServerDate(convertStringDateToLong(begin));
			 long beginLong = convertStringDateToLong(begin);
		     if(end != "false"){
			 end = getServerDate(convertStringDateToLong(end));
			 long endLong = convertStringDateToLong(end);
			 }
		     String description = listeEventsMeetingERP.get(i).get("description").toString();
		     String location =listeEventsMeetingERP.get(i).get("location").toString();;
		     // Duration in hours, read as a Double, e.g. 1.5 for ninety minutes.
		     double duration = (Double) listeEventsMeetingERP.get(i).get("duration");		     
		     String type = listeEventsMeetingERP.get(i).get("rrule_type").toString();
		     //Si evenement de type RECURRENT
		     if (type.equals("daily") || type.equals("weekly") || type.equals("monthly") || type.equals("yearly")){
		     if(!listerecurrMeetingERP.contains(title)){
				     int count = (Integer) listeEventsMeetingERP.get(i).get("count");
				     String end_type = listeEventsMeetingERP.get(i).get("end_type").toString();
				     duration = (Double) listeEventsMeetingERP.get(i).get("duration");
				     int interval = (Integer) listeEventsMeetingERP.get(i).get("interval");
				     listerecurrMeetingERP.add(title);
				     // For end_type "end_date", count is recomputed from the day gap. Weekly with
				     // interval 1 and a 14-day gap: nbEvent goes 7 (count 1), 14 (count 2), 21
				     // (count 3), and the loop stops because 21 is not below 16. That gives three
				     // occurrences: begin, begin+7 days and begin+14 days.
				     if(end_type.equals("end_date")){
				    	 Date d1 = new Date(beginLong) ;
				    	 long ll = convertStringDateSansHeureToLong(listeEventsMeetingERP.get(i).get("end_date").toString());
				    	 Date d2 = new Date(ll) ; 
				    	 // differenceDate adds an hour before dividing, so a gap of 13 days 23
				    	 // hours still counts as 14 days.
				    	 int nbJoursEcart =(int) differenceDate(d1,d2);
				    	 int jour ; 
				    	 int nbEvent=0;
				    	 count=0;
				    	 // Months count as 30 days and years as 365 only for this count; the dates
				    	 // themselves move by calendar months through addMonth.
				    	 if(type.equals("daily")){ jour = 1 ; }
				    	 else if(type.equals("weekly")){ jour = 7 ; }
				    	 else if(type.equals("monthly")){ jour = 30 ; } 
				    	 else{ jour = 365 ; } 
				    	do{
				    		nbEvent+=jour*interval ;
				    		count ++;
				    	 } while(nbEvent<nbJoursEcart+2);
				     }
				     // Occurrence 0 keeps the original begin and end. Each later one advances
				     // begin by interval units and sets end to begin plus duration hours; a
				     // duration of 1.5 adds 5,400,000 ms.
				     for(int j = 0 ; j < count;j++){
				    	 if(j==0){
				    		 Events events = new Events("id",title,begin,end,description,location,duration);
				    		 if(!listeMeetingsAndroid.contains(events)){
			    					addEventLocal(mContentResolver,events,IdMeetingCalendar);
			    				}
				    	 }else{
				    	 if(type.equals("daily")){
								 // 24*60*60*1000 is 86,400,000 ms per day, so interval 2 moves
								 // begin by 172,800,000 ms.
								 long milliseconddate =  24L*60*60*1000*interval ;
								 beginLong+=milliseconddate ;
								 begin = getDateTimeStr(String.valueOf(beginLong));
								 long endLong = (long) (beginLong  + (duration * 3600) * 1000); 
								 end = getDateTimeStr(String.valueOf(endLong));
				    	 }
						else if(type.equals("weekly")){
								 // The 7L literal keeps the whole product in long arithmetic.
								 long milliseconddate = 7L * 24 * 60 * 60 * 1000 * interval;
								 beginLong+=milliseconddate;
								 begin = getDateTimeStr(String.valueOf(beginLong));
								 long endLong = (long) (beginLong  + (duration * 3600)* 1000); 
								 end = getDateTimeStr(String.valueOf(endLong));
								}
						else if(type.equals("monthly")){
							 // addMonth changes only the year and month fields of the string,
							 // carrying into the year past 12 and leaving day and time as they
							 // were.
							 begin = addMonth(begin,interval);
							 beginLong = convertStringDateToLong(begin);
							 long endLong = (long) (beginLong  + (duration * 3600) * 1000); 
							 end = getDateTimeStr(String.valueOf(endLong));
			            }
						else if(type.equals("yearly")){
							// Yearly is treated as interval*12 months, so interval 1 gives the
							// same day and time one year later.
							begin = addMonth(begin,interval*12);
							beginLong = convertStringDateToLong(begin);
							 long endLong = (long) (beginLong  + (duration * 3600) * 1000); 
							 end = getDateTimeStr(String.valueOf(endLong));
			            }
						Events events = new Events("id",title,begin,end,description,location,duration);
	    				if(!listeMeetingsAndroid.contains(events)){
	    					addEventLocal(mContentResolver,events,IdMeetingCalendar);
	    				}
				    	 }
				    }
						   
			    }
			   
		     }else{
			     // A non-recurring meeting is added only when it belongs to the logged-in user;
			     // the recurring branch above adds events whatever their owner.
			     Events events = new Events("id", title,begin,end,description,location,duration);
				 Log.i("event ajouter compar",events.toString());
				 if(idUser != null && idUser.equals(id) && !listeMeetingsAndroid.contains(events)){
						addEventLocal(mContentResolver,events,IdMeetingCalendar);
					
				 }
		    	
		     }
		   }
		 // synchronisation des appels desactivee
		 checkPhoneCallsCalendar = false;
		 if(checkPhoneCallsCalendar == true){
			 tab = connection.search("crm.phonecall");
		        listeEventsPhoneCallERP=connection.read("crm.phonecall",
		     		   tab,
		     		  new String[] {"id", "user_id", "name", "date", "partner_id","description"},null);
		        comparForDeleteAndroid( oldlisteEventsPhoneCallERP,listeEventsPhoneCallERP,listePhoneCallAndroid,listeNomEventPhoneCallERP);
		        compareForDeleteServer(oldlistePhoneCallAndroid, listePhoneCallAndroid,connection, listeEventsPhoneCallERP,"crm.phonecall");
				tab = connection.search("crm.phonecall");
		         listeEventsPhoneCallERP= connection.read("crm.phonecall",
		        		   tab,
		        		  new String[] {"id", "user_id", "name", "date", "partner_id","description","duration"},null);
		        for(HashMap<String, Object> map:listeEventsPhoneCallERP) {
		        	Integer idUser = (Integer) ((Object[]) map.get("user_id"))[0];
		        	String title = map.get("name").toString();
		        	listeNomEventPhoneCallCalendar.add(title);
		        	String begin = map.get("date").toString();
		        	begin = getServerDate(convertStringDateToLong(begin));
		        	long beginLong = convertStringDateToLong(begin);
		        	String description = map.get("description").toString();
		        	double duration = (Double) map.get("duration");
			    	Events events = new Events(title,begin,description,"id",duration); 
		   		    if(idUser != null && idUser.equals(id) && !listePhoneCallAndroid.contains(events)){
		    				addEventLocal(mContentResolver,events,idPhoneCallCalendar);
		    		}
		        }
		    }
		 // Pushes each local meeting whose title is absent from the server titles gathered above.
		 verifAddServer(listeNomEventMeetingERP,listeNomEventMeetingCalendar,listeMeetingsAndroid,id,connection,"crm.meeting");
	     if(checkPhoneCallsCalendar==true){
	    	 verifAddServer(listeNomEventPhoneCallERP,listeNomEventPhoneCallCalendar,listePhoneCallAndroid,id,connection,"crm.phonecall");
	     }
	 // Saves this run's lists as the baseline for the next run's deletion checks; the phone-call
	 // lists are saved only when that calendar is in use.
	 oldlisteEventsMeetingERP = listeEventsMeetingERP ;
	 oldlisteMeetingsAndroid = listeMeetingsAndroid ;
	 if(checkPhoneCallsCalendar){
		 oldlistePhoneCallAndroid = listePhoneCallAndroid ;
		 oldlisteEventsPhoneCallERP = listeEventsPhoneCallERP ;
	 }
		
		
	}
}

	 /**
	  * Queries the instances of calendar CALID in a window from one year before now to one year
	  * after, ordered by start. Each row becomes an Events holding local-time strings and a
	  * duration in hours. As a side effect, each title is appended to the phone-call or meeting
	  * title list, depending on whether CALID equals idPhoneCallCalendar, in the same order as the
	  * returned list.
	  */
	 @SuppressLint("NewApi")
	public static List<Events> readCalendar(Context context,String CALID){
			ContentResolver contentResolver = context.getContentResolver();
			List<Events> listeEvents = new ArrayList<Events>();
			// The instances URI takes the window's begin and end millis as its two trailing path
			// segments.
			Uri.Builder builder = Uri.parse("content://com.android.calendar/instances/when/").buildUpon();
			Long now = new Date().getTime();
			// instances d'un an avant a un an apres maintenant
			ContentUris.appendId(builder, now - DateUtils.YEAR_IN_MILLIS);
	        ContentUris.appendId(builder, now + DateUtils.YEAR_IN_MILLIS);
	        Cursor eventCursor = contentResolver.query(builder.build(),
	            new String[] { "title","begin", "end", "allDay","description","eventLocation","_id"}, "calendar_id=" + CALID,
	            null, "startDay ASC, startMinute ASC"); 
	       while (eventCursor.moveToNext()) {
	    	   String title = eventCursor.getString(0);
	           Date begin = new Date(eventCursor.getLong(1));
	           Date end = new Date(eventCursor.getLong(2));
	           Boolean allDay = !eventCursor.getString(3).equals("0");
	           if(CALID.equals(idPhoneCallCalendar))  {
	        	   listeNomEventPhoneCallERP.add(title);
	           }else{ listeNomEventMeetingERP.add(title);}
	           long intervalle =  end.getTime() - begin.getTime() ;
	           System.out.println("Minutes : " +  TimeUnit.MINUTES.convert(intervalle, TimeUnit.MILLISECONDS));
	           // Converted to whole minutes first, then to hours: 90 min 30 s gives 90 minutes, so
	           // 1.5.
	           double duration = TimeUnit.MINUTES.convert(intervalle, TimeUnit.MILLISECONDS)/60.0;
	           Log.i("duration",""+duration);
	           String desc = "";
	           if(eventCursor.getString(eventCursor.getColumnIndex(CalendarContract.Instances.DESCRIPTION)) != null){
	            desc = eventCursor.getString(eventCursor.getColumnIndex(CalendarContract.Instances.DESCRIPTION)) ;
	           }
	           String location = "";
	           if(eventCursor.getString(eventCursor.getColumnIndex(CalendarContract.Instances.EVENT_LOCATION)) != null){
	           location = eventCursor.getString(eventCursor.getColumnIndex(CalendarContract.Instances.EVENT_LOCATION));
	           Log.i("location",location);
	           }
	           // This is the _ID column of the instance row, stored as the Events id.
	           String id =eventCursor.getString(eventCursor.getColumnIndex(CalendarContract.Instances._ID));
	           Events event = new Events(id,title,getDateTimeStr(String.valueOf(begin.getTime())),getDateTimeStr(String.valueOf(end.getTime())),desc,location,duration);
	           Log.i("event",event.toString());
	           listeEvents.add(event);
	      }
	       eventCursor.close();
		
		return listeEvents;}
	
	/**
	 * Parses "yyyy-MM-dd" as local midnight. A string that does not parse leaves d null, so
	 * d.getTime() throws a NullPointerException.
	 */
	private static long convertStringDateSansHeureToLong(String date) {
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		Date d = null ;
		try {
			d = sdf.parse(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		long res = d.getTime();
		return res;
	}

	
	
	/**
	 * Returns the number of whole days from date1 to date2 after adding one hour, e.g. 13 days 23
	 * hours gives 14. Division truncates toward zero, so negative gaps round up toward 0.
	 */
	private static long differenceDate(Date date1 , Date date2 ){
		long UNE_HEURE = 60 * 60 * 1000; 
		long diff = ( date2.getTime() - date1.getTime() + UNE_HEURE);
		long d = 1000 * 60 * 60 * 24; 
		long diffJours = diff / d; 
		return diffJours; 
	}
	/**
	 * Works on a "yyyy-MM-dd HH:mm:ss" string by position: characters 0–3 are the year, 5–6 the
	 * month, and everything from index 7 on is kept unchanged. It adds interval months, carries
	 * whole years and zero-pads the month, e.g. month 11 plus 3 gives month 02 of the next year.
	 */
	private static String addMonth(String date,int interval){
		String res ="";
		String mois = "";
		String annee = "";
		String tiret = "-";
		String reste = "";
		for(int i = 0 ; i<date.length();i++){
			if(i<4){
				annee+=date.charAt(i);
			}
			else if(i>4 && i<7) {
				mois+=date.charAt(i);
			}
			// Index 7 is the dash before the day, so reste starts with "-" and supplies the second
			// separator.
			if(i>6) reste+=date.charAt(i);
		}
		
		int month = Integer.valueOf(mois);
		Log.i("mois",month + "fin");
		month = month + interval;
		Log.i("mois +1", month + "   fin");
		int year = Integer.valueOf(annee);
		// Loops rather than subtracting once, so intervals beyond 12 work: 11+24 = 35, then 23,
		// then 11, with the year raised by 2.
		while(month > 12){
			month -= 12 ;
			year+=1;
		}
		if(month<10)	mois = "0" + String.valueOf(month); 
		else	mois = String.valueOf(month);
		res = String.valueOf(year) + tiret + mois + reste ;
		Log.i("date Month", res);
		return res ; 
	}
 /**
  * Adds the default zone's offset at that instant, including daylight saving, to the millis and
  * formats the result. A server time parsed as local thus becomes the local wall time: with +1h,
  * 09:00:00 turns into 10:00:00.
  */
 private static String getServerDate(long dateLong){
	 TimeZone zone = TimeZone.getDefault();
	 Date date = new Date(dateLong);
	 // decalage du fuseau horaire local
	 date.setTime(date.getTime() + zone.getOffset(dateLong));
	 return getDateTimeStr(String.valueOf(date.getTime()));
 } 

 /**
  * The reverse of getServerDate: takes the default zone's offset off a local date string. With a
  * +1h zone, a local "2013-05-02 10:00:00" is sent as "2013-05-02 09:00:00".
  */
 private static String getDateForServer(String localDate){
	 long dateLong = convertStringDateToLong(localDate);
	 return getDateTimeStr(String.valueOf(dateLong - TimeZone.getDefault().getOffset(dateLong)));
 }

 
/**
 * For each local title in listNomERP that is not among the server titles in listNomLocal, creates
 * a server record from the Events at the same index, so listNomERP and listEvent must be parallel.
 * Matching is by title only: a local event whose title equals any server record's title is not
 * pushed, even with a different date.
 */
private static void verifAddServer(List<String>listNomERP,List<String> listNomLocal,List<Events> listEvent, int id,OpenErpConnect connection, String table) {
			for(int i=0;i<listNomERP.size();i++){
			 if(!listNomLocal.contains(listNomERP.get(i))){
				 
				 String beg = listEvent.get(i).getBegin();
					// Takes the zone's offset off the local begin before sending it to the server.
					// compareForDeleteServer applies the same shift when it matches server dates.
					beg = getDateForServer(beg);
					HashMap<String,Object> hashMap = new HashMap<String,Object>();
					hashMap.put("name", listEvent.get(i).getTitle());
					hashMap.put("description", listEvent.get(i).getDescription());
					hashMap.put("date", beg); 
					hashMap.put("duration", listEvent.get(i).getDuration());
					if(table.equals("crm.meeting")){
						String en = listEvent.get(i).getEnd();
						en = getDateForServer(en);
						hashMap.put("date_deadline",en); 
						hashMap.put("location", listEvent.get(i).getLocation());
					}else {hashMap.put("state","open");}
					// New records are assigned to the logged-in user id returned by login.
					hashMap.put("user_id",id);
					Log.i("ajout sur le serveur de",hashMap.toString());
					connection.create(table, hashMap,null);
					Log.i("ajout servrer","add");
				}
					
			}
		
	
}

/**
 * Finds local events that existed in the previous sync but are gone now, and unlinks the server
 * record that has the same name and the date less the zone offset. Nothing happens on the first
 * run (oldList null) or when the current local list is empty.
 */
private static void  compareForDeleteServer(	   List<Events> oldList,   List<Events> newList,OpenErpConnect connection, List<HashMap<String, Object>> listServer, String table){
	
		// isPresent is reset on every non-matching inner step, so after the loop it is true only
		// when a break found a match.
		boolean isPresent = false ; 
		if(oldList != null && newList.size() > 0){   
	  	 	Log.i(" COMPARE DELETE SERVER", "taille new liste"+newList.size()+" "+oldList.size());
			for(int j = 0; j < oldList.size();j++){
				Log.i(" title server", oldList.get(j).getTitle());
				Log.i(" date server", oldList.get(j).getBegin());
				Log.i("------------------------------------", "------------------------------------");
				for (int i = 0;i<newList.size();i++){
					Log.i(" title ", newList.get(i).getTitle());
					Log.i(" date ", newList.get(i).getBegin());
					// An old local event counts as still present when some current one has the
					// same title and the same begin string.
					if(oldList.get(j).getTitle().equals(newList.get(i).getTitle()) && oldList.get(j).getBegin().equals(newList.get(i).getBegin())){
						isPresent = true ;
						break;
					}
					else isPresent = false ;
				}
				
				Log.i("isPrese,t",isPresent+"");
				 if(isPresent == false){ 
				 	Log.i("server", "------------------------------------");
					// Only the first server record with the same name and shifted date is
					// unlinked, because of the break.
					for(int r = 0;r<listServer.size();r++){
						// Rebuilds the server-side form of the begin time (local minus the zone
						// offset) so it can be compared with the server's "date" string.
						String dateDebut = getDateForServer(oldList.get(j).getBegin());	  
						Log.i("compar",oldList.get(j).getTitle() + "     " + dateDebut);
						Log.i(" title server", listServer.get(r).get("name")+"");
						Log.i(" date server", listServer.get(r).get("date")+"");
						if(oldList.get(j).getTitle().equals(listServer.get(r).get("name")) && dateDebut.equals(listServer.get(r).get("date"))){
							Log.i("DELETE ON SERVER", "------------------------------------------------------------");
							 Integer[] ids = new Integer[]{(Integer) listServer.get(r).get("id")};
							connection.unlink(table, ids);
							break;
						}
					}
				 }
			}
		}
	   }

/**
 * For each server record from the last run that no longer appears in the new list (same name and
 * date), deletes matching local events. A local event matches when its title equals the record's
 * name and its begin equals the record's date shifted by getServerDate. Nothing happens on the
 * first run or when the new server list is empty.
 */
private static void comparForDeleteAndroid(List<HashMap<String,Object>> oldList,List<HashMap<String, Object>> newList,List<Events> listLocal, List<String> listeNom )
{boolean isPresent = false ;
if(oldList != null && newList.size() > 0){
	 for (HashMap<String,Object> oldEvents : oldList ) {
    	 for (HashMap<String, Object> newEvents : newList ) {
    		if(oldEvents.get("name").equals(newEvents.get("name"))&&oldEvents.get("date").equals(newEvents.get("date"))){
    			isPresent = true ;
    			break;
    		}
    		else
    			isPresent = false ;
    	 }
    	 if(isPresent == false ){
    		for(int i = 0 ; i < listLocal.size() ; i++){ 
    			String debutvent = getServerDate(convertStringDateToLong(oldEvents.get("date").toString())) ;
    			if(oldEvents.get("name").equals(listLocal.get(i).getTitle())&&debutvent.equals(listLocal.get(i).getBegin())){ 
    				Log.i("DELETE EVENT ANDROID", listLocal.get(i).getTitle());
    				// deleteEventOnAndroid deletes by title and start millis with no calendar
    				// filter, so matching events in other calendars are removed too.
    				deleteEventOnAndroid(listLocal.get(i).getTitle(),convertStringDateToLong(listLocal.get(i).getBegin()));
    				// listLocal and listeNom are removed at the same index, so they must be
    				// parallel lists. The index steps back so the element that shifted into
    				// position i is checked too.
    				listLocal.remove(i);
    				listeNom.remove(i);
    				i--;
    			}
    		}
    	 }
    		 
    	 
     }
    	 
     
    
}
}

/**
 * The parameter named id carries the event title and is bound as the title argument. begin is
 * written into the selection as literal millis, so only rows whose dtstart equals it exactly are
 * deleted. Before ICE_CREAM_SANDWICH the raw events URI is used instead of CalendarContract.
 */
@SuppressLint("NewApi")
private static void deleteEventOnAndroid(String id,long begin){
	if(Build.VERSION.SDK_INT<Build.VERSION_CODES.ICE_CREAM_SANDWICH){
	Uri EVENTS_URI = Uri.parse("content://com.android.calendar/events");
	  mContentResolver.delete(EVENTS_URI,"title = ? AND dtstart = " + begin,new String[]{id});
	  Log.i("id delete",id);
	}else{
		  mContentResolver.delete(CalendarContract.Events.CONTENT_URI,"title = ? AND dtstart = " + begin,new String[]{id});
	}
}
	
/**
 * Rewrites title, start, end, description and location of the events in calendarID whose title
 * equals donneEvent's "title". begin and end must be in DATE_TIME_FORMAT. "false" values for
 * location and description become empty strings, and the calendar id written is IdMeetingCalendar.
 */
@SuppressLint("NewApi")
private static void updateEventsHigherCalendar(HashMap<String, String> donneEvent,String calendarID) {
	String title = donneEvent.get("title");
	String description = donneEvent.get("description");
	String location = donneEvent.get("location");
	String begin = donneEvent.get("begin");
	String end = donneEvent.get("end");
	long endLong = convertStringDateToLong(end);
	long beginLong = convertStringDateToLong(begin);
	if(location.equals("false")){location="";}
	if(description.equals("false")){description="";}
	ContentResolver cr = mContentResolver;
    ContentValues target = new ContentValues();
    target.put(CalendarContract.Events.CALENDAR_ID, IdMeetingCalendar);
    target.put(CalendarContract.Events.TITLE, title);
    target.put(CalendarContract.Events.DTSTART, beginLong);
    target.put(CalendarContract.Events.DTEND, endLong);
    target.put(CalendarContract.Events.DESCRIPTION, description);
    target.put(CalendarContract.Events.EVENT_LOCATION, location);
    String where = "title = ? and CALENDAR_ID = "+calendarID;
    cr.update(CalendarContract.Events.CONTENT_URI, target, where, new String[]{title});
}


/**
 * Reads event rows rather than instances, so a recurring event appears once, not once per
 * occurrence. Titles and descriptions are trimmed, dates are formatted with DATE_TIME_FORMAT, and
 * each title is also appended to the phone-call or meeting title list chosen by calID.
 */
@SuppressLint({ "NewApi", "SimpleDateFormat" })
public static List<Events> getEventsHigherCalendar(Context context,ContentResolver contentResolver,String calID) {
    Uri contentUri = CalendarContract.Events.CONTENT_URI; // Gets the data URI
    String title1;
    Date begin1;
    Date end;
    String id;
    List<Events> listeEvents = new ArrayList<Events>();
    String[] COLS =  {CalendarContract.Events._ID, 
    		CalendarContract.Events.TITLE, 
    		CalendarContract.Events.DTSTART,
    		CalendarContract.Events.DESCRIPTION,
    		CalendarContract.Events.DTEND,
    		CalendarContract.Events.EVENT_LOCATION};
    Cursor eventCursor = contentResolver.query(contentUri, COLS, "calendar_id=" + calID, null,CalendarContract.Events.DTSTART+" ASC"); 
    int n = eventCursor.getCount();
    System.out.println("No. of rows is=" + n);
    while (eventCursor.moveToNext()) {
    	title1 = eventCursor.getString(eventCursor.getColumnIndex(CalendarContract.Events.TITLE)).trim();
    	Log.i("title recuperer par getEvent", title1);
    	if(calID.equals(idPhoneCallCalendar))  {
        	   
    		listeNomEventPhoneCallERP.add(title1) ;
         }else{
        	 listeNomEventMeetingERP.add(title1);
         }
    	id = eventCursor.getString(eventCursor.getColumnIndex(CalendarContract.Events._ID));
    	begin1 = new Date(eventCursor.getLong(eventCursor.getColumnIndex(CalendarContract.Events.DTSTART)));
    	end = new Date(eventCursor.getLong(eventCursor.getColumnIndex(CalendarContract.Events.DTEND)));
    	long intervalle =  end.getTime() - begin1.getTime() ;
        System.out.println("Minutes : " +  TimeUnit.MINUTES.convert(intervalle, TimeUnit.MILLISECONDS));
        double duration = TimeUnit.MINUTES.convert(intervalle, TimeUnit.MILLISECONDS)/60.0;
        Log.i("duration",duration+"");
        String description = "";
        if(eventCursor.getString(eventCursor.getColumnIndex(CalendarContract.Events.DESCRIPTION)) != null){
         description = eventCursor.getString(eventCursor.getColumnIndex(CalendarContract.Events.DESCRIPTION)).trim(); 
        }
        String location = "";
        if(eventCursor.getString(eventCursor.getColumnIndex(CalendarContract.Events.EVENT_LOCATION)) != null){
         location = eventCursor.getString(eventCursor.getColumnIndex(CalendarContract.Events.EVENT_LOCATION));
         Log.i("location",location);
        }
        SimpleDateFormat sdfrr = new SimpleDateFormat(DATE_TIME_FORMAT);
        String beginFormat = sdfrr.format(begin1);
        String endFormat = sdfrr.format(end);
        Events events = new Events(id,title1,beginFormat,endFormat,description,location,duration);
        listeEvents.add(events);
     }
    eventCursor.close();
    Log.i("fin recup event","msg");
	return listeEvents;
    }
private static String getCalendars(String name) { 
	  String[] l_projection = new String[]{"_id", "displayName"}; 
	 String l_calId = null ;
	 Cursor l_managedCursor = null;
	 Uri l_calendars = null;
	 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) { 
	  l_calendars = Uri.parse("content://com.android.calendar/calendars");
        //Fetching calendars from Calendar Provider
	  l_managedCursor = mContentResolver.query(l_calendars, null, null, null, null);
	  if (l_managedCursor.moveToFirst()) {
            String calName = "";
            int nameColumn = l_managedCursor.getColumnIndex("name");
            int  idColumn = l_managedCursor.getColumnIndex("_id");
            do {
                if(l_managedCursor.getString(nameColumn) != null){
                calName =  l_managedCursor.getString(nameColumn); 
                  Log.i("CalName",calName);
                }
                l_calId = l_managedCursor.getString(idColumn);
                // The cursor is closed before the early return.
                if(calName.equals(name)){
                    l_managedCursor.close();
                    return l_calId ;
                   }
                Log.e("Calendar Id : ", l_calId + " : " + calName);
            } while (l_managedCursor.moveToNext());
	  } 
       l_managedCursor.close();
       l_calId = "false" ; 
        
	 } 
	else { 
	  l_calendars = Uri.parse("content://calendar/calendars");
	  l_managedCursor = mContentResolver.query(l_calendars, l_projection, null, null, null);
	  if (l_managedCursor.moveToFirst()) {
	  m_calendars = new MyCalendar[l_managedCursor.getCount()];
	  int l_nameCol = l_managedCursor.getColumnIndex(l_projection[1]);
	  int l_idCol = l_managedCursor.getColumnIndex(l_projection[0]);
	  do {
	   String l_calName = l_managedCursor.getString(l_nameCol);
	   Log.i("nom calendrier", l_calName);
	   l_calId = l_managedCursor.getString(l_idCol);
	   if(name.equals(l_calName)){
		   return l_calId ;
	    }
	   } while (l_managedCursor.moveToNext());}
	  l_managedCursor.close();
	  l_calId = "false" ; 
	
	 } 
	 return l_calId; 

	}
/**
 * Inserts a calendar row with the pre-CalendarContract column names under the authority that
 * matches the platform. The inserted Uri is discarded, so callers look the id up again through
 * getCalendars.
 */
private static void createNewCalendarLowAPI(String name, String sync_account) {
    ContentValues calendar = new ContentValues();
    calendar.put("_sync_account", sync_account);
    calendar.put("_sync_account_type", "org.alvato.account");
    calendar.put("name", name);
    calendar.put("displayName", name);
    calendar.put("access_level", 700);
    calendar.put("sync_events", 1);
    calendar.put("timezone", "Europe/Paris");
    calendar.put("ownerAccount", sync_account);
    Uri calendarUri ; 
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) { 
         calendarUri = Uri.parse("content://com.android.calendar/calendars");
    } else {
        calendarUri = Uri.parse("content://calendar/calendars");
    }   
      mContentResolver.insert(calendarUri, calendar);
      }

/**
 * Inserts the calendar through a sync-adapter URI so the provider accepts the new calendar for
 * this account. The new id comes from the returned Uri's last path segment and is stored in
 * IdMeetingCalendar when name is the meeting calendar's string, and in idPhoneCallCalendar
 * otherwise.
 */
@SuppressLint("NewApi")
private static void doCreateCalendarHigherAPI(Account account,String name,Context context) {
    ContentResolver cr = mContentResolver;
    ContentValues values = new ContentValues();
    values.put(CalendarContract.Calendars.ACCOUNT_NAME, account.name);
    values.put(CalendarContract.Calendars.ACCOUNT_TYPE, account.type);
    values.put(CalendarContract.Calendars.NAME, name);
    values.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, name);
    values.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER);
    values.put(CalendarContract.Calendars.OWNER_ACCOUNT, account.name);
    values.put(CalendarContract.Calendars.SYNC_EVENTS, 1);
    Uri creationUri = asSyncAdapter(CalendarContract.Calendars.CONTENT_URI, account.name, account.type);
    Log.i("uricalendar",""+creationUri);
    Uri created = cr.insert(creationUri, values);
    long id = Long.parseLong(created.getLastPathSegment());
    if(name.equals(context.getString(R.string.meetingCalendar))){
    	IdMeetingCalendar = String.valueOf(id);
    }else idPhoneCallCalendar =String.valueOf(id);
}

/**
 * Adds caller_is_syncadapter=true plus the account name and type as query parameters; the provider
 * matches these against the account in the inserted values.
 */
private static Uri asSyncAdapter(Uri uri, String account, String accountType) {
    return uri.buildUpon()
            .appendQueryParameter(android.provider.CalendarContract.CALLER_IS_SYNCADAPTER, "true")
            .appendQueryParameter(android.provider.CalendarContract.Calendars.ACCOUNT_NAME, account)
            .appendQueryParameter(android.provider.CalendarContract.Calendars.ACCOUNT_TYPE, accountType).build();
}
 /** 
     * Gets calendar URI 
     * @return calendar URI with final slash, or null if no provider answers
     */ 

    private static String getCalendarUriBase() { 

          String calendarUriBase = null; 
          Uri calendars = Uri.parse("content://calendar/calendars"); 
          Cursor managedCursor = null; 
          try { 
                // Both a thrown exception and a null cursor (whose close then throws) leave
                // managedCursor null, so the next authority is tried.
                managedCursor = mContentResolver.query(calendars, null, null, null, null); 
                managedCursor.close();
          } catch (Exception e) { 
          } 
          if (managedCursor != null) { 
                calendarUriBase = "content://calendar/"; 
          } else { 
                calendars = Uri.parse("content://com.android.calendar/calendars"); 
                try { 
                      managedCursor = mContentResolver.query(calendars, null, null, null, null); 
                      managedCursor.close();
                } catch (Exception e) { 
                } 
                if (managedCursor != null) { 
                      calendarUriBase = "content://com.android.calendar/"; 
                } 
          } 
          return calendarUriBase; 
    } 

 /**
  * Writes one event into calendarID and attaches a 10-minute alert reminder keyed by the new row
  * id. With no end, the end is begin plus duration hours; 0.5 gives 1,800,000 ms, and location is
  * then blanked. "false" description and location are replaced with empty strings on the Events
  * passed in, which is modified.
  */
 @SuppressLint("NewApi")
private static void addEventLocal(ContentResolver content,Events events,String calendarID) {
	    long beginFormat = convertStringDateToLong(events.getBegin());
	    long endFormat;
	    if(events.getEnd() != null){
	    	endFormat =convertStringDateToLong(events.getEnd()); 
	    }
	    else{
	    	endFormat = (long) (beginFormat + events.getDuration()*(60*60*1000));
	    	events.setLocation("");
	    }
	    if(events.getDescription().equals("false")){
	    	events.setDescription("");
	    }
	    if(events.getLocation().equals("false")){
	    	events.setLocation("");
	    }
	    ContentValues values = new ContentValues();
	    values.put(CalendarContract.Events.CALENDAR_ID, calendarID);
	    values.put(CalendarContract.Events.TITLE, events.getTitle());
	    values.put(CalendarContract.Events.ALL_DAY,0);
	    values.put(CalendarContract.Events.DTSTART, beginFormat);
	    values.put(CalendarContract.Events.DTEND, endFormat);
	    values.put(CalendarContract.Events.DESCRIPTION, events.getDescription());
	    values.put(CalendarContract.Events.HAS_ALARM,1 );
	    values.put(CalendarContract.Events.EVENT_LOCATION, events.getLocation());
	    // Older platforms take the events and reminders authority from getCalendarUriBase.
	    if(Build.VERSION.SDK_INT<Build.VERSION_CODES.ICE_CREAM_SANDWICH){
	    	Uri EVENTS_URI = Uri.parse(getCalendarUriBase() + "events");
	    	Log.i("EVENT URI",EVENTS_URI.toString());
	    	ContentResolver cr = mContentResolver;
	        values.put("visibility", 0);
	    	Uri event = cr.insert(EVENTS_URI, values);
	    	Uri REMINDERS_URI = Uri.parse(getCalendarUriBase() + "reminders");
	        values = new ContentValues();
	        values.put( "event_id", Long.parseLong(event.getLastPathSegment()));
	        values.put( "method", 1 ); 
	        values.put( "minutes", 10 ); 
	        cr.insert(REMINDERS_URI, values);

	    }else{
	    	// The CalendarContract provider rejects event inserts without a time zone, so the
	    	// device's default zone id is supplied.
	    	values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
	        values.put(CalendarContract.Events.STATUS, 1);
	        Uri eventsUri = CalendarContract.Events.CONTENT_URI;
	        Uri url = mContentResolver.insert(eventsUri, values);
	        Log.e("Event Res : ", "" + url);
	      
	    	Uri REMINDERS_URI = Uri.parse(getCalendarUriBase() + "reminders"); 
              values = new ContentValues();
              values.put( CalendarContract.Reminders.EVENT_ID, Long.parseLong(url.getLastPathSegment()));
              values.put( CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT ); 
              values.put( CalendarContract.Reminders.MINUTES,10); // 10 minutes
              mContentResolver.insert(REMINDERS_URI, values);
	    }
	    
	}

 /**
  * Reloads the connection and sync settings from their preferences files at the start of each run.
  * The port is stored as text and parsed here, so a non-numeric value throws NumberFormatException
  * before any calendar or network work.
  */
 private static void refreshPreference(Context context){
	 SharedPreferences prefServer = new ObscuredSharedPreferences( context, context.getSharedPreferences(ACCESS_INFO, Context.MODE_PRIVATE) );
	 SharedPreferences prefSync = new ObscuredSharedPreferences( context, context.getSharedPreferences(SYNC_INFO, Context.MODE_APPEND) );
	 dbName = prefServer.getString("databaseName", "");
		address = prefServer.getString("serverAddress", "");
		login = prefServer.getString("user","");
		pass = prefServer.getString("password", "");
		portText = prefServer.getString("port", "");
		port = Integer.parseInt(portText);
		connectionType = prefServer.getString("connectionType", "");
		context_lang = prefServer.getString("context_lang", "");
		period = prefSync.getLong("sync", 0);
}
	/**
	 * @param p_delay_min delay to add to the current time, in minutes
	 */
	public static String getDateTimeStr(int p_delay_min) {
		  final Calendar cal = java.util.Calendar.getInstance();
		  final SimpleDateFormat sdf = new SimpleDateFormat(DATE_TIME_FORMAT);
		  String s = "";
		  // A zero delay formats the current time directly. Otherwise Date.setMinutes rolls
		  // overflow into hours, so 50 minutes plus 20 gives 10 minutes past the next hour.
		  if( 0 == p_delay_min ) {
		   s = sdf.format(cal.getTime());
		  } else {
		   Date l_time = cal.getTime();
		   l_time.setMinutes(l_time.getMinutes()+ p_delay_min);
		   s = sdf.format(l_time);
		  }
		   return s;
		 
		 }
	/**
	 * Parses a DATE_TIME_FORMAT string as local time into epoch millis. An unparseable string
	 * leaves d null, so d.getTime() throws a NullPointerException.
	 */
	private static long convertStringDateToLong(String date) {
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_TIME_FORMAT);
		Date d = null ;
		try {
			d = sdf.parse(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		long res = d.getTime();
		return res;
	}
	/**
	 * Takes epoch millis as a decimal string and formats them as local time; milliseconds are
	 * dropped, so a round trip through convertStringDateToLong keeps only whole seconds.
	 */
	public static String getDateTimeStr(String p_time_in_millis) {
		  final SimpleDateFormat sdf = new SimpleDateFormat(DATE_TIME_FORMAT);
		  Date l_time = new Date(Long.parseLong(p_time_in_millis));
		  return sdf.format(l_time);
		 }

	/**
	 * Name and id pair for one calendar; toString returns the name.
	 */
	private static class MyCalendar { 
	 public String name;
	 public String id; 
	 public MyCalendar(String _name,String _id) { 
	  this.name = _name; 
	  this.id=_id; 
	 } 
	 public String toString() { 
	  return this.name; 
	 } 
	}
}
