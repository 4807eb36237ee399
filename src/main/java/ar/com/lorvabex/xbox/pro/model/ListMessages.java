/*
 * Holds a list of Message entries along with cached unread, read and request counts and an update
 * timestamp. calculate rebuilds the counts and clears each message's three header flags, so header
 * marking has to happen after it runs. Init clears keep flags before a refresh. Both lookups
 * search by numeric id.
 */
package ar.com.lorvabex.xbox.pro.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

public class ListMessages implements Serializable {
	private static final long serialVersionUID = -4855337252071476305L;
	private ArrayList<Message> Messages;
	private int unRead = 0;
	private int read = 0;
	private int request = 0;
	private Date UpdateDate;
	
	public ListMessages() {
		Messages = new ArrayList<Message>();
	}
	
	public void Init() {
		for (int i = 0; i < this.Messages.size(); i++)
		{
			this.Messages.get(i).setKeep(false);
		}
	}
	
	/**
	 * A message counts as read when either its Read flag is set or its state is READ, so unRead
	 * plus read always equals the list size. Requests are counted separately. Example: state
	 * REQUEST with Read false adds to both unRead and request, while state UNREAD with Read true
	 * adds to read.
	 */
	public void calculate() {
		this.unRead = 0;
		this.read = 0;
		this.request = 0;
		for (int i = 0; i < this.Messages.size(); i++)
		{
			// All three header flags are reset on every message, so any header assigned before
			// this call is lost.
			this.Messages.get(i).setHeaderRead(false);
			this.Messages.get(i).setHeaderUnread(false);
			this.Messages.get(i).setHeaderRequest(false);
			if (!this.Messages.get(i).isRead() && this.Messages.get(i).getState() != Message.READ)
				this.unRead++;
			else this.read++;
			if (this.Messages.get(i).getState() == Message.REQUEST )
				this.request++;
		}
	}
	
	/**
	 * Linear search that returns the first message with this id, or null when none has it.
	 */
	public Message getMessageId(int IdMessage)
	{
		for (int i = 0; i < this.Messages.size(); i++)
		{
			if (this.Messages.get(i).getId() == IdMessage)
				return this.Messages.get(i);
		}
		return null;
	}
	
	/**
	 * Same search as getMessageId but returns the index, or -1 when the id is absent.
	 */
	public int getMessagePosition(int IdMessage)
	{
		for (int i = 0; i < this.Messages.size(); i++)
		{
			if (this.Messages.get(i).getId() == IdMessage)
				return i;
		}
		return -1;
	}

	public void setMessages(ArrayList<Message> messages) {
		Messages = messages;
	}

	public ArrayList<Message> getMessages() {
		return Messages;
	}

	public void setUnRead(int unRead) {
		this.unRead = unRead;
	}

	public int getUnRead() {
		return unRead;
	}

	public void setRead(int read) {
		this.read = read;
	}

	public int getRead() {
		return read;
	}
	
	public int getTotal() {
		return Messages == null ? 0 : Messages.size();
	}

	public void setRequest(int request) {
		this.request = request;
	}

	public int getRequest() {
		return request;
	}

	public void setUpdateDate(Date updateDate) {
		UpdateDate = updateDate;
	}

	public Date getUpdateDate() {
		return UpdateDate;
	}
}
