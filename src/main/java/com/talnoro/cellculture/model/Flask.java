/*
 * Maps a CCT_Flask row as a JPA entity with field access; its links are plain Long ids, so these
 * annotations declare no foreign keys or joins.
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
@Table(name = "CCT_Flask")
public class Flask  {

   @Column(name = "name", nullable = false)
   private String name;

   /**
    * Required; holds the key of a CCT_Action row (Procedure.action_id), matched only by value.
    */
   @Column(name = "action_id", nullable = false)
   @Index(name = "IDX_Flask_action")
   private Long action_id;

   /**
    * Nullable, so a flask may have no used_id set.
    */
   @Column(name = "used_id", nullable = true)
   @Index(name = "IDX_Flask_used")
   private Long used_id;

   @Index(name = "IDX_Flask_division")
   private Long division_id = 1l;


   /**
    * The database identity column fills this on insert; it is null before then.
    */
   @Id @GeneratedValue(strategy=GenerationType.IDENTITY)
   private Long flask_id;


   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public Long getAction_id() {
      return action_id;
   }

   public void setAction_id(Long action_id) {
      this.action_id = action_id;
   }

   public Long getUsed_id() {
      return used_id;
   }

   public void setUsed_id(Long used_id) {
      this.used_id = used_id;
   }

   public Long getDivision_id() {
      return division_id;
   }

   public void setDivision_id(Long division_id) {
      this.division_id = division_id;
   }

   public Long getFlask_id() {
      return flask_id;
   }

   public void setFlask_id(Long flask_id) {
      this.flask_id = flask_id;
   }



}
