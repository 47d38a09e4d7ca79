package com.talnoro.cellculture.model;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * Entity for the view V_CellLine: a cell line recorded in passages, listed in the cell lines grid.
 */
@Entity
@Table(name="V_CellLine")
public class CellLine {
	private String name;
	@Id
	@GeneratedValue(strategy=GenerationType.IDENTITY)
	private Long cellline_id;
}
