/*
 * Maps one row of CCT_Cell to a JPA entity whose fields Hibernate reads and writes directly, since
 * every mapping annotation sits on a field. Related rows are held as bare Long ids, not mapped
 * associations, so callers look up the cell line, parent cell or division themselves.
 */
package com.talnoro.cellculture.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.Index;

@Entity
@Table(name = "CCT_Cell")
public class Cell {

   @Column(name = "name", nullable = false)
   private String name;

   @Column(name = "cellline", nullable = false)
   private String cellline;

   @Column(name = "cellline_id", nullable = false)
   @Index(name = "IDX_Cell_cellline")
   private Long cellline_id;

   /**
    * Nullable, so a cell with no parent keeps this null.
    */
   @Column(name = "parent_id", nullable = true)
   @Index(name = "IDX_Cell_parent")
   private Long parent_id;

   @Index(name = "IDX_Cell_division")
   private Long division_id = 1l;

   /**
    * The database identity column assigns this on insert, so it stays null on a new Cell until it
    * has been persisted and flushed.
    */
   @Id
   @GeneratedValue(strategy = GenerationType.IDENTITY)
   private Long cell_id;


   
   
   
   /**
    * JPA needs this no-argument constructor to build entities when loading rows.
    */
   public Cell() {
   }

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public String getCellline() {
      return cellline;
   }

   public void setCellline(String cellline) {
      this.cellline = cellline;
   }

   public Long getCellline_id() {
      return cellline_id;
   }

   public void setCellline_id(Long celllineId) {
      cellline_id = celllineId;
   }

   public Long getParent_id() {
      return parent_id;
   }

   public void setParent_id(Long parent_id) {
      this.parent_id = parent_id;
   }

   public Long getDivision_id() {
      return division_id;
   }

   public void setDivision_id(Long division_id) {
      this.division_id = division_id;
   }

   public Long getCell_id() {
      return cell_id;
   }

   public void setCell_id(Long cellId) {
      cell_id = cellId;
   }

}
