package ar.com.lorvabex.xbox.pro.logic.services;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;

import ar.com.lorvabex.xbox.pro.logic.DataManager;
import ar.com.lorvabex.xbox.pro.model.ListAchievements;
import ar.com.lorvabex.xbox.pro.model.ListGames;
import ar.com.lorvabex.xbox.pro.network.HTTPGet;
import ar.com.lorvabex.xbox.pro.network.NetworkUtilities;
import ar.com.lorvabex.xbox.pro.util.LogInternal;
import ar.com.lorvabex.xbox.pro.util.Utilities;

import java.util.Date;

/**
 * Este servicio mantiene el estado de los juegos y logros de un usuario en segundo plano
 */
public class BackgroundUpdateService extends IntentService {
	
	/*
	 * Indica si el servicio esta en ejecucion
	 */
	private static boolean isRunning = false;

	/*
	 * Constructor
	 */
	public BackgroundUpdateService() {
	    super("MI NUEVO SERVICIO BACKGROUND UPDATE");

	}

	/*
	 * Constructor
	 */
	public BackgroundUpdateService(String name) {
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

    /*
     * Destructor
     * 
     * Vuelve a setear la alarma para 24 Hs despues de la ultima ejecucion
     * (o 10 minutos si ese momento ya paso)
     */
	@Override
	public void onDestroy() {
		LogInternal.log("STOP SERVICE BACKGROUND UPDATE");
		LogInternal.log("Debo reeschedulear a 1 dia");
//Solo si esta configurado para ser corrido
		isRunning = false;
		if (Utilities.getPreferenceBoolean("runUpdateService", true))
		{
			// Next run is 24 hours after the last finished pass, e.g. a last run at 08:00 gives
			// 08:00 the next day; a lastTimeService of 0 puts it long past.
			Date NextRun=new Date(Utilities.getPreferenceLong("lastTimeService", 0)+(1000*60*60*24));
			LogInternal.error("Son las "+new Date());
			LogInternal.error("Proximo a  "+NextRun);
			long minutos= Utilities.diffMinutes(new Date(), NextRun);
			// When the 24-hour mark is already past, the retry is set for 10 minutes instead of a
			// negative delay.
			if (NextRun.before(new Date()))
				minutos = 10;
			
			LogInternal.error("Proximo a  "+minutos);
			SetAlarm(getApplicationContext(),(int)minutos);		
		}
		else
		{
			// When background updates are disabled, any pending alarm is cancelled so the service
			// stops waking up.
			ClearAlarm(getApplicationContext());
		}
	}
	
	
	/**
	 * Recibe un intent de inicio
	 * No requiere parametros
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
			LogInternal.log("BACKGROUND UPDATE SERVICE HANDLE");


			// The "runUpdateService" preference defaults to true, so updates run unless the user
			// turned them off.
			if (Utilities.getPreferenceBoolean("runUpdateService", true) == false)
			{
				LogInternal.error("No esta para correr");
				Utilities.setPreferenceBoolean("runningService",false,false);
				this.stopSelf();
			}
			else
			{
			
			// The static flag blocks a second update thread while one is active; the new start
			// only stops itself.
			if (isRunning==true)
			{
				Utilities.setPreferenceBoolean("runningService",true,false);				
				LogInternal.error("IS RUNINNING");
				this.stopSelf();
			}
			else
			{
				// Both writes run back to back and the last one wins, leaving "runningService"
				// true while the thread works.
				Utilities.setPreferenceBoolean("runningService",false,false);
				Utilities.setPreferenceBoolean("runningService",true,false);
				isRunning= true;
				BackgroundUpdateService.UpdateInfo load = new BackgroundUpdateService.UpdateInfo();
				load.setPriority(Thread.MIN_PRIORITY);
				load.start();
			}
			}
	}

	/**
	 * Thread que corre el servicio
	 * 
	 * Primero valida que haya pasado mas de 24hs:
	 * 
	 * 1) Hay almacenamiento externo
	 * 2) Hay Internet
	 * 3) Esta logueado en el site, sino lo esta lo loguea
	 * 4) Chequea si hay nuevos logros por juego
	 * 5) Publica los logros nuevos
	 */
	class UpdateInfo extends Thread
	{
		
		/*
		 * Constructor
		 */
		public UpdateInfo() {
			super();

		}
		
		/*
		 * Corre el thread de background
		 */
		@Override
		public void run() {
			LogInternal.log("Running service update");
			//Muestra desde cuando corrio el servicio
			LogInternal.log("Background Corrio a : "+new Date(Utilities.getPreferenceLong("lastTimeService", 0)));

			//minutos desde la ultima vez que se corrio el servicio
			if  (Utilities.diffMinutes(new Date(Utilities.getPreferenceLong("lastTimeService", 0)), new Date())<1440L)
			{
				LogInternal.error("Back Update corrio hace poco");
				Utilities.setPreferenceBoolean("runningService",false,false);
				BackgroundUpdateService.this.stopSelf();
			}
			else 
			{

				if (Utilities.isExternalAvailable()==false)
				{
					//no hay disco
					LogInternal.error("NO external");
					Utilities.setPreferenceBoolean("runningService",false,false);
					BackgroundUpdateService.this.stopSelf();
				}
				else
				{
					if (NetworkUtilities.isOnline()==false)
					{
						//no hay red
						LogInternal.error("No online");
						Utilities.setPreferenceBoolean("runningService",false,false);
						BackgroundUpdateService.this.stopSelf();
					}
					else
					{
						boolean bLogged = false;
						//valido cookies
						LogInternal.log("Valid Cookies?");
						bLogged = HTTPGet.validCookies();
						LogInternal.log("Cookies "+bLogged);
						//Si no estoy logueado en el site
						String gamerTag = null;
						// Login is retried once when it returns null; with valid cookies the
						// gamertag comes from the saved "GamerTag" preference instead.
						if (bLogged==false)
						{
							gamerTag = DataManager.loginUser();
							LogInternal.error("Logged: "+gamerTag);
							if (gamerTag==null) //intento otra vez?
							{
								gamerTag= DataManager.loginUser();
								LogInternal.error("Logged: "+gamerTag);

							}
						}
						else
							gamerTag= Utilities.getPreferenceString("GamerTag",null); 
						
						// Every early exit clears "runningService" before stopSelf so the stored
						// state never stays true.
						if (gamerTag==null)
						{
							LogInternal.error("no usuario");
							Utilities.setPreferenceBoolean("runningService",false,false);
							BackgroundUpdateService.this.stopSelf();
						}
						else
						{
							ListGames listGames=null;
							ListAchievements listAchievements=null;
							
							LogInternal.log("a buscar!!");
							Utilities.setPreferenceBoolean("runningService", true, false);

							DataManager.getGamer(gamerTag);
							//Me traigo el listado de juegos
							listGames = DataManager.getGames(gamerTag);
							
							int iCantidadTotalNuevosAchievements=0;
							
							if (listGames!=null &&
									listGames.getGames()!=null)
							{
								int icount = listGames.getGames().size(); 
								for (int i=0;i<icount;i++)
								{
									//Busco el ultimo achievement conseguido por ese usuario
									
									Date dLastTime=null;
									// A stored 0 means no achievement time was saved for this
									// game; dLastTime then stays null and getLastEarned gets null.
									long lValue = Utilities.getPreferenceLong("lastEarnedAchievement_"+listGames.getGames().get(i).getIdGame() ,0); 
									if (lValue==0)
										LogInternal.log("Ultimo achievement ganado: NUNCA");
									else
									{
										dLastTime= new Date(lValue);
										LogInternal.log("Ultimo achievement ganado:"+dLastTime.toLocaleString());
									}
									//Trae la lista de achievements completa de un juego
									listAchievements = DataManager.getAchievements(gamerTag,listGames.getGames().get(i).getIdGame());
									
									if (listAchievements!=null)
									{
									//Me quedo con los ganados desde la ultima vez
									listAchievements = listAchievements.getLastEarned(dLastTime);
									
									if (listAchievements!=null &&
											listAchievements.getAchievements()!=null &&
											listAchievements.getAchievements().size()>0)
									{
										iCantidadTotalNuevosAchievements+=listAchievements.getAchievements().size();

										DataManager.PostFacebook(gamerTag, listGames.getGames().get(i), listAchievements.getAchievements());
									}
									}
									
								}
								//twitter
								if (iCantidadTotalNuevosAchievements>0)
									DataManager.PostTwit(gamerTag,iCantidadTotalNuevosAchievements);
							}
							LogInternal.error("Termine con el Background Update");
							// lastTimeService is written only after a full pass; failed passes
							// leave it alone, so onDestroy retries in 10 minutes.
							if (listGames!=null)
								Utilities.setPreferenceLong("lastTimeService", new Date().getTime());
							Utilities.setPreferenceBoolean("runningService",false,false);
							BackgroundUpdateService.this.stopSelf();
						}
					}
				}
			}
		}
	}	


	/*
	 * Setea una alarma con el proceso en segundo plano
	 */
	public static void SetAlarm(Context context,int MinutesTo)
	{
		
		Intent intentAlarm = new Intent(context, BackgroundUpdateService.class);
		// FLAG_CANCEL_CURRENT with request code 0 replaces any earlier PendingIntent for this
		// service, so only one alarm exists.
		PendingIntent RepeatingIntent = PendingIntent.getService(context, 0, intentAlarm, PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE); 
		
		alarmManager.cancel(RepeatingIntent);
		 
		//Empiezo a correr en MinutesTo minutos
		alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP , SystemClock.elapsedRealtime()+(MinutesTo*60*1000), RepeatingIntent);
		LogInternal.log("SET ALARM BACKGROUNDSERVICE "+ new Date((System.currentTimeMillis()+(MinutesTo*60*1000))));
		
	}	
	
	/*
	 * Borra la alarma del servicio que se corre en segundo plano
	 */
	public static void ClearAlarm(Context context)
	{
		
		Intent intentAlarm = new Intent(context, BackgroundUpdateService.class);
		// The PendingIntent must match the one from SetAlarm, same class and request code, for
		// cancel to find the alarm.
		PendingIntent RepeatingIntent = PendingIntent.getService(context, 0, intentAlarm, PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE); 
		
		alarmManager.cancel(RepeatingIntent);
		 		
		LogInternal.log("CLEAR ALARM BACKGROUNDSERVICE");
		
	}		
}
