/*
 * Holds one chat message for display: its text, sender name, raw timestamp string, ids and
 * delivery status, plus local flags for a failed send and a pending send. Every field is a plain
 * mutable property. getDate is the only method with logic: it turns the timestamp string into a
 * Date, which the list adapter uses for the time label and the day headers.
 */
package ru.dalsanix.chat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ChatMessage {
	/**
	 * Status values that the list adapter compares with mStatus. The adapter shows any other
	 * non-null status with the same label as SEND.
	 */
	public static final String SEND 		= "send";
	public static final String DELIVERED 	= "delivered";
	public static final String READ 		= "read";

	private String 	      	content;
	/**
	 * Raw timestamp that getDate parses. It must match the pattern used there, including a numeric
	 * zone offset.
	 */
	private String          time;
	private String          msgId;
	private String          mUuid;
	private String          mStatus;
	
	private int	mUserId;
	private int mToUserId;
	
	private boolean isMine;
	private boolean isImage;
	/**
	 * Both flags start false. The adapter shows a progress spinner on own messages while wait is
	 * true.
	 */
	private boolean failed = false;
	private boolean wait = false;
	private String 		    name;
	
	
	public ChatMessage(){}
	
	public ChatMessage(final String message, final boolean mine, final boolean image, final String name, final String time,
            final int userId, final String uuid, final String status) {
	    this.content = message;
	    this.isMine  = mine;
	    this.isImage = image;
	    this.name    = name;
	    this.time    = time;
	    this.mUserId = userId;
	    this.mUuid   = uuid;
	    this.mStatus = status;
    }
	
	public ChatMessage(final String message, final boolean mine, final boolean image, final String name, final String time, final int userId) {
	    // The short form sets uuid and status to empty strings, not null. For an own message the
	    // adapter's status switch therefore falls to its default and shows the sent label.
	    this(message, mine, image, name, time, userId, "", "");
	}

	public String getContent() {
		return this.content;
	}

	public void setContent(final String content) {
		this.content = content;
	}

	public boolean isMine() {
		return this.isMine;
	}

	public void setIsMine(final boolean isMine) {
		this.isMine = isMine;
	}

	public boolean isImage() {
		return this.isImage;
	}

	public void setIsImage(final boolean isImage) {
		this.isImage = isImage;
	}

	public String getName() {
		return this.name;
	}

	public void setName(final String n) {
		this.name = n;
	}

    public String getTime() {
        return this.time;
    }

    public void setTime(final String t) {
        this.time = t;
    }

    public void setFailed(final boolean f) {
    	this.failed = f;
    }
    
    public boolean getFailed() {
    	return this.failed;
    }
    
    public void setWaited(final boolean w) {
    	this.wait = w;
    }
    
    public boolean getWaited() {
    	return this.wait;
    }
    
    public String getMsgId() {
        return this.msgId;
    }

    public void setMsgId(final String msg) {
        this.msgId = msg;
    }
    
    public int getUserId() {
        return mUserId;
    }
    public void setUserId(final int id) {
        mUserId = id;
    }
    
    public int getToUserId() {
        return mToUserId;
    }
    public void setToUserId(final int id) {
        mToUserId = id;
    }

    public String getUuId() {
        return mUuid;
    }
    public void setUuId(final String id) {
        mUuid = id;
    }
    
    public String getStatus() {
        return mStatus;
    }
    
    public void setStatus(final String s) {
        mStatus = s;
    }

    /**
     * Returns null when time is null or cannot be parsed; a parse failure is only printed. Because
     * the zone offset is inside the string, the device time zone does not change the instant
     * returned.
     */
    public Date getDate() {
		Date inDate = null;
		if (time != null) {
			// The server writes microseconds; only their first three digits, the milliseconds, are read.
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
			try {
				// The regex keeps the first three fraction digits and drops the rest, so
				// ".123456+0300" becomes ".123+0300". A fraction of exactly three digits is left
				// unchanged.
				inDate = format.parse(time.replaceFirst("(\\.\\d{3})\\d+", "$1"));
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return inDate;    
    }
}
