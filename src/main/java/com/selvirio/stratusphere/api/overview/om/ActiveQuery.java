/*
 * Holds an identifier and an array of JDBC statements; the no-argument form makes a random UUID
 * and a one-slot array left null, and the getter hands out that same array so a filled slot is
 * seen by every holder.
 */
package com.selvirio.stratusphere.api.overview.om;

import java.sql.Statement;
import java.util.UUID;

public class ActiveQuery {
  private final UUID id;
  private final Statement[] statement;

  public ActiveQuery(UUID id, Statement[] statement) {
    this.id = id;
    this.statement = statement;
  }

  public ActiveQuery() {
    this.id = UUID.randomUUID();
    this.statement = new Statement[1];
  }

  public UUID getId() {
    return id;
  }

  public Statement[] getStatement() {
    return statement;
  }
}
