/*
 * Maps one row of the USE_Chemical table as a JPA entity, linking an item (kept as a name string
 * and a numeric id) to two action ids and a division. All fields are plain String or Long values
 * with no relationship mappings, so callers follow links to other tables through these ids. The
 * accessors only read and write the fields.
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
 * User to keep track of which items have be been/ can be used as a certain chemical.
 * 
 *
 */
@Entity
@Table(name = "USE_Chemical")
public class Chemical {
	/**
	 * Stored together with item_id. Both columns are declared NOT NULL in the generated schema,
	 * and each has its own index.
	 */
	@Column(name = "item", nullable = false)
	@Index(name = "IDX_Chemical_item")
	private String item;
	@Column(name = "item_id", nullable = false)
	@Index(name = "IDX_Chemical_item_id")
	private Long item_id;
	@Column(name = "action_id", nullable = false)
	@Index(name = "IDX_Chemical_action")
	private Long action_id;	//Id of the 'onCreate' action
	/**
	 * Nullable, unlike action_id, so a row can exist with only its first action recorded.
	 */
	@Column(name = "action_off_id", nullable = true)
	@Index(name = "IDX_Chemical_action_off")
	private Long action_off_id;	//Id of the 'onDestroy' action.
	@Index(name = "IDX_Chemical_division")
	private Long division_id = 0L;
	/**
	 * Stays null on a new instance, because under the IDENTITY strategy the database assigns it
	 * when the row is inserted.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long chemical_id;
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
	public Long getDivision_id() {
		return division_id;
	}
	public void setDivision_id(Long division_id) {
		this.division_id = division_id;
	}
	public Long getChemical_id() {
		return chemical_id;
	}
	public void setChemical_id(Long chemical_id) {
		this.chemical_id = chemical_id;
	}
	
}
