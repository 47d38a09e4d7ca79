package com.talnoro.jsTree;

/** Icon of a jsTree node type. */
public class TreeImage {
	private String image;
	public TreeImage(String image) {
		this.image = image;
	}
	public String getImage() {
		return image;
	}
	public void setImage(String image) {
		this.image = image;
	}
}
