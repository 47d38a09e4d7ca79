package com.talnoro.rnd.model;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * Entity for RND_Level: a user's level within a project.
 */
@Entity
@Table(name="RND_Level")
public class Level {
	private String name;
	@Id
	@GeneratedValue(strategy=GenerationType.IDENTITY)
	private Long level_id;
}
