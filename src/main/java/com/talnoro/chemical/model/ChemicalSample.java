/*
 * Maps one row of USE_ChemicalSample, recording which item (name plus id) a sample came from,
 * which Chemical row it belongs to, and two action ids. chemical_id is a plain Long rather than a
 * mapped relationship, so the matching Chemical is not loaded with the sample and the mapping
 * declares no foreign key. Keeping the two consistent is left to the code that sets these fields.
 */
package com.talnoro.chemical.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.Index;

/**
 * 
 * The class holding information about where a chemical sample came from.
 *
 */
@Entity
@Table(name = "USE_ChemicalSample")
public class ChemicalSample {
	/**
	 * Paired with item_id below. Both are declared NOT NULL and indexed.
	 */
	@Column(name = "item", nullable = false)
	@Index(name = "IDX_ChemicalSample_item")
	private String item;
	@Column(name = "item_id", nullable = false)
	@Index(name = "IDX_ChemicalSample_item_id")
	private Long item_id;
	/**
	 * Holds a Chemical's chemical_id. The generated schema marks it NOT NULL, so every stored
	 * sample must name a chemical.
	 */
	@Column(name = "chemical_id", nullable = false)
	@Index(name = "IDX_ChemicalSample_chemical")
	private Long chemical_id;
	@Column(name = "action_id", nullable = false)
	@Index(name = "IDX_ChemicalSample_action")
	private Long action_id;	//Id of the 'onCreate' action
	/**
	 * Nullable, unlike action_id, so a sample can be stored with only its first action recorded.
	 */
	@Column(name = "action_off_id", nullable = true)
	@Index(name = "IDX_ChemicalSample_action_off")
	private Long action_off_id;	//Id of the 'onDestroy' action.
	/**
	 * Assigned by the database on insert under the IDENTITY strategy, and null before that.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long chemicalsample_id;
	
	
	public String getItem() {
		return item;
	}
	public void setItem(String item) {
		this.item = item;
	}
	public Long getItem_id() {
		return item_id;
	}
	public void setItem_id(Long item_id) {
		this.item_id = item_id;
	}
	public Long getChemical_id() {
		return chemical_id;
	}
	public void setChemical_id(Long chemical_id) {
		this.chemical_id = chemical_id;
	}
	public Long getAction_id() {
		return action_id;
	}
	public void setAction_id(Long action_id) {
		this.action_id = action_id;
	}
	public Long getAction_off_id() {
		return action_off_id;
	}
	public void setAction_off_id(Long action_off_id) {
		this.action_off_id = action_off_id;
	}
	public Long getChemicalsample_id() {
		return chemicalsample_id;
	}
	public void setChemicalsample_id(Long chemicalsample_id) {
		this.chemicalsample_id = chemicalsample_id;
	}
	
	
}
