/*
 * Carries one message: sender and recipient tags, text, optional image and voice data, a date and
 * a numeric id. It also holds a state code and flags that ListMessages reads and writes.
 * ListMessages.calculate treats a message as read when either the Read flag or the READ state is
 * set. It also clears the three header flags on every message. getSpannedText turns the text into
 * styled Android spans.
 */
package ar.com.lorvabex.xbox.pro.model;

import android.text.Html;
import android.text.Spanned;

import java.io.Serializable;
import java.util.Date;

public class Message implements Serializable {
	/**
	 * Codes stored in State; unlike the header flags, calculate never resets State.
	 */
	public static final int REQUEST = 0;
	public static final int READ = 1;
	public static final int UNREAD = -1;
	private static final long serialVersionUID = -4864441421277795743L;
	private String GamerTag;
	private String Message;
	private String Image;
	private String ImageUrl;
	private String VoiceUrl;
	private String AdditionalData;
	private String GamerTagTo;
	private Date Fecha;
	private int Id;
	private boolean isAudio;
	private boolean isPicture;
	/**
	 * Cleared by ListMessages.Init(), so a refresh can flag the messages it sees again.
	 */
	private boolean Keep = false;
	/**
	 * State defaults to 0, which equals REQUEST. A message that is never given a state is
	 * therefore counted as a request by ListMessages.calculate.
	 */
	private int State;
	/**
	 * These three header flags are reset to false for every message whenever
	 * ListMessages.calculate runs.
	 */
	private boolean HeaderUnread;
	private boolean HeaderRead;
	private boolean HeaderRequest;
	/**
	 * Independent of State: calculate counts the message as read if either this flag is true or
	 * State is READ.
	 */
	private boolean Read = false;
	
	public Message() {
		
	}

	public void setGamerTag(String gamerTag) {
		GamerTag = gamerTag;
	}

	public String getGamerTag() {
		return GamerTag;
	}

	public void setMessage(String message) {
		Message = message;
	}

	public String getMessage() {
		return Message;
	}

	public void setFecha(Date fecha) {
		Fecha = fecha;
	}

	public Date getFecha() {
		return Fecha;
	}

	public void setImage(String image) {
		Image = image;
	}

	public String getImage() {
		return Image;
	}

	public void setId(int id) {
		Id = id;
	}

	public int getId() {
		return Id;
	}

	public void setAudio(boolean isAudio) {
		this.isAudio = isAudio;
	}

	public boolean isAudio() {
		return isAudio;
	}

	public void setPicture(boolean isPicture) {
		this.isPicture = isPicture;
	}

	public boolean isPicture() {
		return isPicture;
	}

	public void setAdditionalData(String additionalData) {
		AdditionalData = additionalData;
	}

	public String getAdditionalData() {
		return AdditionalData;
	}

	public void setGamerTagTo(String gamerTagTo) {
		GamerTagTo = gamerTagTo;
	}

	public String getGamerTagTo() {
		return GamerTagTo;
	}

	public void setKeep(boolean keep) {
		Keep = keep;
	}

	public boolean Keep() {
		return Keep;
	}

	public void setState(int state) {
		State = state;
	}

	public int getState() {
		return State;
	}

	public boolean isHeaderUnread() {
		return HeaderUnread;
	}

	public void setHeaderUnread(boolean headerUnread) {
		HeaderUnread = headerUnread;
	}

	public boolean isHeaderRead() {
		return HeaderRead;
	}

	public void setHeaderRead(boolean headerRead) {
		HeaderRead = headerRead;
	}

	public boolean isHeaderRequest() {
		return HeaderRequest;
	}

	public void setHeaderRequest(boolean headerRequest) {
		HeaderRequest = headerRequest;
	}

	public void setRead(boolean read) {
		Read = read;
	}

	public boolean isRead() {
		return Read;
	}
	
	/**
	 * Parses the body as HTML on each call, so markup renders as styled spans instead of literal
	 * tags; nothing is cached.
	 */
	public Spanned getSpannedText() {
		
		return Html.fromHtml(this.Message);
	}

	public void setImageUrl(String imageUrl) {
		ImageUrl = imageUrl;
	}

	public String getImageUrl() {
		return ImageUrl;
	}

	public void setVoiceUrl(String voiceUrl) {
		VoiceUrl = voiceUrl;
	}

	public String getVoiceUrl() {
		return VoiceUrl;
	}
}
