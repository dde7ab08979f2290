package org.alvato.syncservice;

/**
 * A calendar event as the sync compares it: two events are the same when their title and begin
 * are.
 */
public class Events {

	private String id;
	private String title;
	private String begin;
	private String end;
	private String description;
	private String location;
	private double duration;

	public Events(String id, String title, String begin, String end, String description,
			String location, double duration) {
		this.id = id;
		this.title = title;
		this.begin = begin;
		this.end = end;
		this.description = description;
		this.location = location;
		this.duration = duration;
	}

	/**
	 * An event with no end, such as a phone call: its end is begin plus duration hours.
	 */
	public Events(String title, String begin, String description, String id, double duration) {
		this(id, title, begin, null, description, "", duration);
	}

	public String getTitle() {
		return title;
	}

	public String getBegin() {
		return begin;
	}

	public String getEnd() {
		return end;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public double getDuration() {
		return duration;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Events)) {
			return false;
		}
		Events other = (Events) o;
		return title.equals(other.title) && begin.equals(other.begin);
	}

	@Override
	public int hashCode() {
		return title.hashCode() * 31 + begin.hashCode();
	}

	@Override
	public String toString() {
		return id + " " + title + " " + begin + " " + end;
	}
}
