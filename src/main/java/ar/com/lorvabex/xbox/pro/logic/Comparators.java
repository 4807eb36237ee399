/*
 * Holds shared static comparators for sorting the app's model lists: wall items, messages,
 * friends, achievements, games, blog posts and blog comments. The achievement and game comparators
 * pick their sort key from the static mode fields below, so callers must set those fields before
 * sorting. Each comparator runs its comparison inside a try block, so an exception in a getter or
 * a null field returns a fixed fallback value instead of propagating.
 */
package ar.com.lorvabex.xbox.pro.logic;

import ar.com.lorvabex.xbox.pro.model.Achievement;
import ar.com.lorvabex.xbox.pro.model.BlogItem;
import ar.com.lorvabex.xbox.pro.model.BlogItemComment;
import ar.com.lorvabex.xbox.pro.model.Game;
import ar.com.lorvabex.xbox.pro.model.Gamer;
import ar.com.lorvabex.xbox.pro.model.Message;
import ar.com.lorvabex.xbox.pro.model.WallItem;

import java.util.Comparator;

public class Comparators {

	public static int SortGames = 0;
	/**
	 * Selects the key for comparatorAchievement. It is matched against Achievement.STATUS, TITLE
	 * and DATE; any other value leaves every comparison at 0.
	 */
	public static int SortAchievements = 0;
	public static int SortFriends = 0;
	public static int SortMessages = 0;
	
    /**
     * Orders wall items by descending id. Equal ids also give -1 because only the strict less-than
     * test yields 1.
     */
    public static Comparator<WallItem> comparatorWallItems = new Comparator<WallItem>() {
        
    	@Override 
        public int compare(WallItem aa, WallItem bb) {
            int diff;
            try {
                // newest (highest id) first
                if (aa.getId() < bb.getId())
                    diff = 1;
                else
                    diff = -1;
            }
            catch (Exception e) {
                // If an id getter throws, the fallback places aa after bb.
                diff = 1;
            }
            
            return diff;
        }
    };

    /**
     * Orders messages by ascending state value. Equal states compare as 0, so a stable sort keeps
     * their incoming order.
     */
    public static Comparator<Message> comparatorMessages = new Comparator<Message>() {
    	
        @Override 
        public int compare(Message aa, Message bb) {
        	int diff = 0;
              try {
          		//increasing order (A-Z). Flip two variables for decreasing order (Z-A)
        	    if(aa.getState()<bb.getState())
        		    diff = -1;
        		else if(aa.getState()==bb.getState())
        		    diff = 0;
        		else if(aa.getState()>bb.getState())
        		    diff = 1;
              }            	
              catch (Exception e) {
              }
              
              return diff;
        }
    };
      
    /**
     * Orders messages by descending id. For example, ids 5 and 9 give 1, so 9 sorts ahead of 5.
     */
    public static Comparator<Message> comparatorMessagesId = new Comparator<Message>() {

        @Override
        public int compare(Message aa, Message bb) {
        	int diff = 0;
            try {
                long ma = aa.getId();
                long mb = bb.getId();

                // highest id first
                if(ma < mb)
                	diff = 1;
                else
                    diff = -1;
            }
            catch (Exception e) {
            }

            return diff;
        }
    };
    
    /**
     * Orders friends by ascending state, then case-insensitively by gamer tag within the same
     * state. For example, two friends in state 1 tagged "bob" and "Alice" sort with Alice first.
     */
    public static Comparator<Gamer> comparatorFriends = new Comparator<Gamer>() {
    	
        @Override 
        public int compare(Gamer aa, Gamer bb) {
        	int diff = 0;
              try {
                      //increasing order (A-Z). Flip two variables for decreasing order (Z-A)
        	      if(aa.getState()<bb.getState())
        		      diff = -1;
        	      else if(aa.getState()==bb.getState())
        	    	  diff = aa.getGamerTag().compareToIgnoreCase(bb.getGamerTag());
        		  else if(aa.getState()>bb.getState())
        		      diff = 1;
              }            	
              catch (Exception e) {
              }
              
              return diff;
        }
    };

    
    /**
     * Sort key is chosen per call from SortAchievements, so changing that field changes the order
     * of later sorts.
     */
    public static Comparator<Achievement> comparatorAchievement = new Comparator<Achievement>() {
      
        @Override 
        public int compare(Achievement aa, Achievement bb) {
            int diff = 0;

            try {
            switch (SortAchievements) {
                case Achievement.STATUS:
                    // Higher status sorts first, which reverses the numeric order.
                    if(aa.getStatus()>bb.getStatus())
                	    diff = -1;
                    else if(aa.getStatus()==bb.getStatus())
                	    diff = 0;
                	else if(aa.getStatus()<bb.getStatus())
                	    diff = 1;
              	    break;

                case Achievement.TITLE:
                    diff = aa.getTitle().compareToIgnoreCase(bb.getTitle());
                    break;

                case Achievement.DATE:
                    // Achievements without an acquired date go after dated ones. Two undated
                    // entries, or entries sharing the same Date instance, fall back to title
                    // order. Otherwise the later date sorts first.
                    if(aa.getAquired()==null && bb.getAquired()==null)
                    	diff = aa.getTitle().compareToIgnoreCase(bb.getTitle());
                    else if(aa.getAquired()==null && bb.getAquired()!=null)
                    	diff = 1;
                    else if(aa.getAquired()!=null && bb.getAquired()==null)
                    	diff = -1;
                    else if(aa.getAquired()==bb.getAquired())
                    	diff = aa.getTitle().compareToIgnoreCase(bb.getTitle());
                    else if(aa.getAquired().before(bb.getAquired()))
                    	diff = 1;
                    else
                    	diff = -1;
                    break;
                }
            }
            catch (Exception e) {
            }
            return diff;
        }
    };
    
    public static Comparator<Game> comparatorGame = new Comparator<Game>() {
    	
        @Override 
        public int compare(Game aa, Game bb) {
        	int diff = 0;
              try {
              	  // Sort key comes from SortGames. The same fallback applies: an unmatched value
              	  // or a thrown exception leaves diff at 0.
              	  switch (SortGames) {
                  case Game.PROGRESS:
                      // Higher progress sorts first.
                      if(aa.getProgress()>bb.getProgress())
                    	  diff = -1;
                      else if(aa.getProgress()==bb.getProgress())
                    	  diff = 0;
              		  else if(aa.getProgress()<bb.getProgress())
                    	  diff = 1;
              		  break;

                  case Game.TITLE:
                      diff = aa.getTitle().compareToIgnoreCase(bb.getTitle());
                      break;

                  case Game.DATE:                		  
                	  // Date instances are compared by reference here, so only the very same
                	  // object falls through to title order. Otherwise the more recently played
                	  // game sorts first.
                	  if(aa.getLastPlayed() == bb.getLastPlayed())
                		  diff = aa.getTitle().compareToIgnoreCase(bb.getTitle());
                	  else if(aa.getLastPlayed().before(bb.getLastPlayed()))
                		  diff = 1;
                	  else
                		  diff = -1;
                	  break;
                  }
              }            	
              catch (Exception e) {
              }
              
              return diff;
        }
    };    
    
    /**
     * Puts newer publication dates first. Equal dates give 1 because only a strictly later aa
     * gives -1.
     */
    public static Comparator<BlogItem> comparatorBlog = new Comparator<BlogItem>() {
        @Override 
        public int compare(BlogItem aa, BlogItem bb) {
        	int diff = 0;
              try {
          		// newest first
        	    if(aa.getPubDate().after(bb.getPubDate()))
        		    diff = -1;
        		else
        		    diff = 1;
              }            	
              catch (Exception e) {
              }
              
              return diff;
        }
    };
    
    /**
     * Uses the same newest-first rule as comparatorBlog, applied to comment publication dates.
     */
    public static Comparator<BlogItemComment> comparatorBlogComments = new Comparator<BlogItemComment>() {
        @Override 
        public int compare(BlogItemComment aa, BlogItemComment bb) {
        	int diff = 0;
              try {
          		// newest first
        	    if(aa.getPubDate().after(bb.getPubDate()))
        		    diff = -1;
        		else
        		    diff = 1;
              }            	
              catch (Exception e) {
              }
              
              return diff;
        }
    };
}
