/*
 * Provides a lazily loaded, case-insensitive title search over a game list read from
 * "games_list.json". A single shared instance loads the list on the first call and keeps it for
 * later calls. Each call turns matching games into Dictionary.Game entries whose description is a
 * points and achievements summary. Results go into one reused list, so each call overwrites the
 * previous result.
 */
package ar.com.lorvabex.xbox.pro.logic;

import ar.com.lorvabex.xbox.pro.model.ListGames;
import ar.com.lorvabex.xbox.pro.util.Utilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Dictionary {

	private static final Dictionary sInstance = new Dictionary();  
    public static Dictionary getInstance() { return sInstance; }
	
	ListGames games = null;
    ArrayList<Game> results = new ArrayList<Game>();	

    private Dictionary() {}
    
    /**
     * Returns null while loading yields nothing, and loading is retried on the next call.
     * Otherwise it returns an empty list when nothing matches, or the shared results list.
     */
    public List<Game> getMatches(String key) {
    	if(games==null)
    	 games = Utilities.load("games_list.json");
    	
    	if(!(games==null)){
	        // The model's Game is written out in full because the nested Dictionary.Game shadows
	        // that name here.
	        List<ar.com.lorvabex.xbox.pro.model.Game> localGames = games.getGames();
	   		
	   		results.clear();
	   		for (int i = 0; i < localGames.size(); i++) {
	   		    // Substring match ignoring case: the key "halo" matches the title "HALO 3".
	   		    if(localGames.get(i).getTitle().toLowerCase().indexOf(key.toLowerCase())>-1){
	   		      String strPoints = "Points: " + localGames.get(i).getPoints() + " / Achievements: " + localGames.get(i).getAchievements();
	   			  results.add(
	   					  new Dictionary.Game(localGames.get(i).getIdGame(), localGames.get(i).getTitle(), strPoints)
	   				);
	   			}
	   		}
	   		
	   		return results.size() == 0 ? Collections.<Dictionary.Game> emptyList() : results;
    	}else
    		return null;
    }

   	public static class Game {

		public final String Id;
    	public final String Title;
        public final String Description;

        public Game(String id, String title, String description) {
        	Id = id;
        	Title = title;
        	Description = description;
        }
    }
}
