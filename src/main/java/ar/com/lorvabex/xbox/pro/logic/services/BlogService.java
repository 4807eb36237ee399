/*
 * Loads the Xbox blog item list on a low-priority thread and reports it through DataManager
 * broadcasts; the start intent carries no data. BlogClass sends a progress message, calls
 * DataManager.getBlogItems, then broadcasts either a cleared message or the ErrorList text,
 * followed by the item list, and stops the service.
 */
package ar.com.lorvabex.xbox.pro.logic.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.IBinder;

import ar.com.lorvabex.xbox.pro.R;
import ar.com.lorvabex.xbox.pro.errors.ErrorList;
import ar.com.lorvabex.xbox.pro.logic.DataManager;
import ar.com.lorvabex.xbox.pro.model.BlogItem;
import ar.com.lorvabex.xbox.pro.util.LogInternal;
import ar.com.lorvabex.xbox.pro.util.Utilities;

import java.util.ArrayList;

/**
 * Recupera un listado de los items del Blog de Xbox
 */
public class BlogService extends IntentService {
	
	public BlogService() {
	    super("MI NUEVO SERVICIO XBOX BLOG");

	}

	public BlogService(String name) {
	    super(name);
	}	
	
	@Override
	public void onCreate() {

	}

    @Override
    public void onStart(Intent intent, int startId) {
		// Runs onHandleIntent directly, so each start creates a separate BlogClass thread with no
		// queuing between them.
		onHandleIntent(intent);
    }
    
    @Override
    public IBinder onBind(Intent intent) {
    	return null;
    }

	@Override
	public void onDestroy() {
		LogInternal.log("STOP SERVICE BLOG");
	}
	
	
	/**
	 * Recibe un intent de inicio
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		LogInternal.log("BLOG SERVICE HANDLE");

		BlogClass load = new BlogClass();
		load.setPriority(Thread.MIN_PRIORITY);
		load.start();
	
	}

	class BlogClass extends Thread
	{
		public BlogClass() {
			super();
		}
		
		@Override
		public void run() {
			//Mensaje de inicialiacion
			DataManager.sendBroadCast("xbox_broadcast_message", Utilities.getString( R.string.res_gettingBlogItems),"scheme_xbox_lite");	

			ArrayList<BlogItem >l=null;
				l = DataManager.getBlogItems();

			// Failure is a null list or a nonzero Utilities.iError.
			if (l!=null && Utilities.iError == 0)
		    	DataManager.sendBroadCast("xbox_broadcast_message", null,"scheme_xbox_lite");
			else
				DataManager.sendBroadCast("xbox_broadcast_message", ErrorList.GetStringError(),"1","scheme_xbox_lite");
			
			// Sent on every path; null tells receivers the load failed.
			DataManager.sendBroadCast("xbox_get_blog_items", l,"scheme_xbox_lite");


			//Ya termine con el servicio
			BlogService.this.stopSelf();
		}
	}	
}
