/*
 * Fetches the comments of one blog item on a low-priority thread and reports them through
 * DataManager broadcasts. onHandleIntent reads the item id from the "xbox_data" extra and starts
 * BlogClass. BlogClass announces the load, calls DataManager.getBlogComments, broadcasts a cleared
 * or error message, then the comment list, and stops the service. No login or cookie check is
 * made.
 */
package ar.com.lorvabex.xbox.pro.logic.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.IBinder;

import ar.com.lorvabex.xbox.pro.R;
import ar.com.lorvabex.xbox.pro.errors.ErrorList;
import ar.com.lorvabex.xbox.pro.logic.DataManager;
import ar.com.lorvabex.xbox.pro.model.BlogItemComment;
import ar.com.lorvabex.xbox.pro.util.LogInternal;
import ar.com.lorvabex.xbox.pro.util.Utilities;

import java.util.ArrayList;

/**
 * Recupera un listado de comentarios del Blog de Xbox
 */
public class BlogCommentsService extends IntentService {
	
	public BlogCommentsService() {
	    super("MI NUEVO SERVICIO XBOX BLOG COMMENTS");

	}

	public BlogCommentsService(String name) {
	    super(name);
	}	
	
	@Override
	public void onCreate() {

	}

    @Override
    public void onStart(Intent intent, int startId) {
		onHandleIntent(intent);
    }
    
    @Override
    public IBinder onBind(Intent intent) {
    	return null;
    }

	@Override
	public void onDestroy() {
		LogInternal.log("STOP SERVICE BLOG COMMENTS");
	}
	
	
	/**
	 * Recibe un intent de inicio
	 * Recibe el ID del item del blog
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		LogInternal.log("BLOG COMMENTS SERVICE HANDLE");

		// There is no null check here; a missing extra reaches getBlogComments as null.
		BlogClass load = new BlogClass(intent.getStringExtra("xbox_data"));
		load.setPriority(Thread.MIN_PRIORITY);
		load.start();
	
	}

	class BlogClass extends Thread
	{
		private String mIdItem;
		public BlogClass(String sIdItem) {
			super();
			mIdItem=sIdItem;
		}
		
		@Override
		public void run() {
			//Mensaje de inicialiacion
			DataManager.sendBroadCast("xbox_broadcast_message", Utilities.getString( R.string.res_gettingBlogComments),"scheme_xbox_lite");	

			ArrayList<BlogItemComment >l=null;
				l = DataManager.getBlogComments(mIdItem);

			// A null list or a nonzero Utilities.iError both lead to the error message from
			// ErrorList.
			if (l!=null && Utilities.iError == 0)
		    	DataManager.sendBroadCast("xbox_broadcast_message", null,"scheme_xbox_lite");
			else
				DataManager.sendBroadCast("xbox_broadcast_message", ErrorList.GetStringError(),"1","scheme_xbox_lite");
			
			// Sent even on failure, with a null list.
			DataManager.sendBroadCast("xbox_get_blog_comments", l,"scheme_xbox_lite");


			//Ya termine con el servicio
			BlogCommentsService.this.stopSelf();
		}
	}	
}
