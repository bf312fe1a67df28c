/*
 * Keeps an in-memory, insertion-ordered list of text messages, each stamped with the time it was
 * created. The add method appends an entry, and iteration yields the entries oldest first. Both
 * the book and its entries are Serializable, so a stored book carries its messages and timestamps.
 */
package simplewebserver.application.A2_3;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * This simple guestbook allows anyone to leave a message by name of GuestBookEntry
 * 
 *
 */
public class GuestBook implements Serializable, Iterable<GuestBook.GuestBookEntry> {
    private static final long serialVersionUID = -6588351926618394952L;
    
    private final List<GuestBookEntry> entries = new ArrayList<GuestBook.GuestBookEntry>();
    
    public void add(String msg){
        entries.add(new GuestBookEntry(msg));
    }
    
    
    @Override
    public Iterator<GuestBookEntry> iterator() {
        return entries.iterator();
    }

    /**
     * Class that represents one guest book entry
     */
    public static class GuestBookEntry implements Serializable {
        private static final long serialVersionUID = -4508279464302741862L;
        
        /**
         * Set once at construction, so the timestamp is the moment add was called.
         */
        private final Date date = new Date();
        private final String msg;
        
        public GuestBookEntry(String msg) {
            this.msg = msg;
        }
        
        public String getMsg() {
            return msg;
        }
        
        public Date getDate() {
            return date;
        }
    }
}
