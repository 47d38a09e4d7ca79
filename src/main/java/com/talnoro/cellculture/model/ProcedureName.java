/*
 * Maps a CCT_ActionName row: a named field defined for one ProcedureType through actiontype_id,
 * ordered by position and carrying required, active and readonly flags. The String setters pass
 * values through Util.setStringLength, but Hibernate fills fields directly when loading, so that
 * step applies only to values assigned in code. The database supplies the creation time.
 */
package com.talnoro.cellculture.model;

import com.talnoro.base.Constants;
import com.talnoro.base.Util;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.Index;

@Entity
@Table(name = "CCT_ActionName")
public class ProcedureName {

   @Column(name = "name", nullable = false)
   private String name;

   @Column(name = "description", nullable = true)
   private String description;

   @Column(name = "script", nullable = true)
   private String script;

   /**
    * Declared varchar(4096), while the other string columns get the JPA default length of 255.
    */
   @Column(name = "note", columnDefinition = "varchar(4096)", nullable = true)
   private String note;

   @Index(name = "IDX_ActionName_columntype")
   private Long view_id = 1l;

   /**
    * A primitive int, so an unset position is 0 rather than null.
    */
   @Column(name = "position", nullable = false)
   @Index(name = "IDX_ActionName_position")
   private int position;

   /**
    * Matches ProcedureType.actiontype_id by value; no association is mapped.
    */
   @Column(name = "actiontype_id", nullable = false)
   @Index(name = "IDX_ActionName_actiontype")
   private Long actiontype_id;

   /**
    * The Java initializer and the column default both give false, so an object built in code and a
    * row inserted without this column start the same.
    */
   @Column(columnDefinition = "boolean default false", nullable = false)
   @Index(name = "IDX_ActionName_required")
   private boolean required = false;

   @Column(columnDefinition = "boolean default true", nullable = false)
   @Index(name = "IDX_ActionName_active")
   private boolean active = true;

   @Column(columnDefinition = "boolean default false", nullable = false)
   @Index(name = "IDX_ActionName_readonly")
   private boolean readonly = false;

   /**
    * Set by the database default now() on insert and excluded from inserts and updates, so
    * setCdate changes only the in-memory value.
    */
   @Column(name = "cdate", insertable = false, updatable = false, columnDefinition = "TIMESTAMP default now()", nullable = false)
   private Date cdate;

   @Id @GeneratedValue(strategy=GenerationType.IDENTITY)
   private Long actionname_id;


   public String getName() {
      return name;
   }

   /**
    * Every String setter here uses the same length helper; only note gets the long limit.
    */
   public void setName(String name) {
      this.name = Util.setStringLength(name, Constants.BASIC_VARCHAR_LENGTH);
   }

   public String getDescription() {
      return description;
   }

   public void setDescription(String description) {
      this.description = Util.setStringLength(description, Constants.BASIC_VARCHAR_LENGTH);
   }

   public String getScript() {
      return script;
   }

   public void setScript(String script) {
      this.script = Util.setStringLength(script, Constants.BASIC_VARCHAR_LENGTH);
   }

   public String getNote() {
      return note;
   }

   public void setNote(String note) {
      this.note = Util.setStringLength(note, Constants.BASIC_VARCHAR_LONG_LENGTH);
   }

   public Long getView_id() {
      return view_id;
   }

   public void setView_id(Long view_id) {
      this.view_id = view_id;
   }

   public int getPosition() {
      return position;
   }

   public void setPosition(int position) {
      this.position = position;
   }

   public Long getActiontype_id() {
      return actiontype_id;
   }

   public void setActiontype_id(Long actiontype_id) {
      this.actiontype_id = actiontype_id;
   }

   public boolean isRequired() {
      return required;
   }

   public void setRequired(boolean required) {
      this.required = required;
   }

   public boolean isActive() {
      return active;
   }

   public void setActive(boolean active) {
      this.active = active;
   }

   public boolean isReadonly() {
      return readonly;
   }

   public void setReadonly(boolean readonly) {
      this.readonly = readonly;
   }

   public Date getCdate() {
      return cdate;
   }

   public void setCdate(Date cdate) {
      this.cdate = cdate;
   }

   public Long getActionname_id() {
      return actionname_id;
   }

   public void setActionname_id(Long actionname_id) {
      this.actionname_id = actionname_id;
   }


}
