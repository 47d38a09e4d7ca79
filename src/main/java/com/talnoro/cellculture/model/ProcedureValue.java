/*
 * Maps a CCT_ActionValue row holding one string value recorded for a Procedure (action_id) under
 * one ProcedureName field (actionname_id). No unique constraint is declared on that pair, so
 * several rows may exist for one field and procedure, each with its own active flag that defaults
 * to true.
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
@Table(name = "CCT_ActionValue")
public class ProcedureValue {

   /**
    * Non-nullable and held as a String whatever the field, in a column of the JPA default length
    * 255.
    */
   @Column(name = "value", nullable = false)
   private String value;

   @Column(name = "actionname_id", nullable = false)
   @Index(name = "IDX_ActionValue_actionname")
   private Long actionname_id;

   @Column(name = "action_id", nullable = false)
   @Index(name = "IDX_ActionValue_action")
   private Long action_id;

   @Column(columnDefinition = "boolean default true", nullable = false)
   @Index(name = "IDX_ActionValue_active")
   private boolean active = true;

   /**
    * Identity key generated by the database; null until the row is inserted.
    */
   @Id @GeneratedValue(strategy=GenerationType.IDENTITY)
   private Long actionvalue_id;

 
   
   public String getValue() {
      return value;
   }

   public void setValue(String value) {
      this.value = value;
   }

   public Long getActionname_id() {
      return actionname_id;
   }

   public void setActionname_id(Long actionnameId) {
      actionname_id = actionnameId;
   }

   public Long getAction_id() {
      return action_id;
   }

   public void setAction_id(Long actionId) {
      action_id = actionId;
   }

   public boolean isActive() {
      return active;
   }

   public void setActive(boolean active) {
      this.active = active;
   }

   public Long getActionvalue_id() {
      return actionvalue_id;
   }

   public void setActionvalue_id(Long actionvalueId) {
      actionvalue_id = actionvalueId;
   }



}
