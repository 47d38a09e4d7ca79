package com.talnoro.jsTree;

/** Answer to a jsTree edit: new or moved node id and status (1 = done). */
public class Response {
	private Long id;
	private int status;
	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
}
