/*
 * JPA entity keeping a file's bytes in memory with its name and type; document_id has only a
 * getter and is assigned by the identity column on insert, so it reads null before persisting.
 */
package com.talnoro.use.model.meta;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * Entity for USE_Document: an uploaded file with its name and content type.
 */
@Entity @Table(name="USE_Document")
public class Document {
	private String name;
	private String type;
	private byte[] content;
	@Id
	@GeneratedValue(strategy=GenerationType.IDENTITY)
	private Long document_id;

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setType(String type) {
		this.type = type;
	}
	public byte[] getContent() {
		return content;
	}
	public void setContent(byte[] content) {
		this.content = content;
	}
	public Long getDocument_id() {
		return document_id;
	}
}
