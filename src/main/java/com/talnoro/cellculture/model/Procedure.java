/*
 * Maps a CCT_Action row, which links a cell, a user and an action type by id; actiontype_id
 * matches ProcedureType's key, and ProcedureValue rows point back here through action_id.
 * Hibernate uses field access, so the String setter for the date is not used when loading.
 */
package com.talnoro.cellculture.model;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.Index;

@Entity
@Table(name = "CCT_Action")
public class Procedure {

   /**
    * Excluded from inserts and updates, so the database default now() sets the timestamp and any
    * value set in Java is never written back.
    */
   @Column(name = "actiondate", insertable = false, updatable = false, columnDefinition = "TIMESTAMP default now()", nullable = false)
   @Index(name = "IDX_CCT_Action_actiondate")
   private Date actiondate;

   @Column(name = "user_id", nullable = false)
   @Index(name = "IDX_CCT_Action_user")
   private Long user_id;

   @Column(name = "cell_id", nullable = false)
   @Index(name = "IDX_CCT_Action_cell")
   private Long cell_id;

   @Column(name = "actiontype_id", nullable = false)
   @Index(name = "IDX_CCT_Action_actiontype")
   private Long actiontype_id;

   @Id @GeneratedValue(strategy=GenerationType.IDENTITY)
   private Long action_id;


   public Procedure() {
   }

   public Date getActiondate() {
      return actiondate;
   }

   /**
    * Parses text of the form yyyyMMdd HH:mm (eight date digits, a space, then a 24-hour hour and
    * minute) in the JVM default time zone. SimpleDateFormat is lenient by default, so out-of-range
    * fields roll over, and text that does not match throws ParseException.
    */
   public void setActiondate(String actiondate) throws Exception {
      DateFormat dfm = new SimpleDateFormat("yyyyMMdd HH:mm");
      this.actiondate = dfm.parse(actiondate);
   }

   public Long getUser_id() {
      return user_id;
   }

   public void setUser_id(Long user_id) {
      this.user_id = user_id;
   }

   public Long getCell_id() {
      return cell_id;
   }

   public void setCell_id(Long cellId) {
      cell_id = cellId;
   }

   public Long getActiontype_id() {
      return actiontype_id;
   }

   public void setActiontype_id(Long actiontypeId) {
      actiontype_id = actiontypeId;
   }

   public Long getAction_id() {
      return action_id;
   }

   public void setAction_id(Long actionId) {
      action_id = actionId;
   }



}
