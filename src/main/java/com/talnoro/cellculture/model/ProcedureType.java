/*
 * Maps a CCT_ActionType row: a named, ordered type that can be switched on or off, and that
 * Procedure and ProcedureName rows refer to through actiontype_id. Several fields carry Java
 * initializers that match their column defaults, so a freshly built object already holds the
 * values the database would give. Only the database fills the creation timestamp.
 */
package com.talnoro.cellculture.model;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.Index;

@Entity
@Table(name = "CCT_ActionType")
public class ProcedureType {

   @Column(name = "name", nullable = false)
   private String name;

   @Column(name = "description", nullable = true)
   private String description;

   /**
    * Defaults to "process" both in Java and in the column definition, so objects and rows inserted
    * without it both start with "process".
    */
   @Column(name = "action", columnDefinition = "varchar(255) default 'process'", nullable = false)
   private String action = "process";

   @Index(name = "IDX_ActionType_prefix")
   private Long prefix_id = 1l;

   /**
    * A primitive int, so it is 0 until set.
    */
   @Column(name = "position", nullable = false)
   @Index(name = "IDX_ActionType_position")
   private int position;

   @Index(name = "IDX_ActionType_division")
   private Long division_id = 1l;

   @Column(columnDefinition = "boolean default true", nullable = false)
   @Index(name = "IDX_ActionType_active")
   private boolean active = true;

   /**
    * The database sets this with now() on insert; Hibernate never writes it, so setCdate does not
    * persist.
    */
   @Column(name = "cdate", insertable = false, updatable = false, columnDefinition = "TIMESTAMP default now()", nullable = false)
   private Date cdate;

   /**
    * Identity key assigned on insert; other entities store it as actiontype_id.
    */
   @Id @GeneratedValue(strategy=GenerationType.IDENTITY)
   private Long actiontype_id;


   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public String getDescription() {
      return description;
   }

   public void setDescription(String description) {
      this.description = description;
   }

   public String getAction() {
      return action;
   }

   public void setAction(String action) {
      this.action = action;
   }

   public Long getPrefix_id() {
      return prefix_id;
   }

   public void setPrefix_id(Long prefix_id) {
      this.prefix_id = prefix_id;
   }

   public int getPosition() {
      return position;
   }

   public void setPosition(int position) {
      this.position = position;
   }

   public Long getDivision_id() {
      return division_id;
   }

   public void setDivision_id(Long division_id) {
      this.division_id = division_id;
   }

   public boolean isActive() {
      return active;
   }

   public void setActive(boolean active) {
      this.active = active;
   }

   public Date getCdate() {
      return cdate;
   }

   public void setCdate(Date cdate) {
      this.cdate = cdate;
   }

   public Long getActiontype_id() {
      return actiontype_id;
   }

   public void setActiontype_id(Long actiontype_id) {
      this.actiontype_id = actiontype_id;
   }



}
