/*
 * Minimal user entity: a login, which becomes the JWT subject, and the admin and curator flags
 * that pick the receivers of admin broadcasts.
 */
package lcsb.mapviewer.model.user;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

/**
 * "user" is a reserved word in PostgreSQL, so the table has another name.
 */
@Entity
@Table(name = "user_table")
public class User {
  /**
   * Generated by the database on insert, so it stays 0 until the entity is persisted.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private int id;

  private String login;

  private boolean admin;

  private boolean curator;

  public int getId() {
    return id;
  }

  public String getLogin() {
    return login;
  }

  public void setLogin(final String login) {
    this.login = login;
  }

  public boolean isAdmin() {
    return admin;
  }

  public void setAdmin(final boolean admin) {
    this.admin = admin;
  }

  public boolean isCurator() {
    return curator;
  }

  public void setCurator(final boolean curator) {
    this.curator = curator;
  }
}
