/*
 * Checked exception type whose two constructors pass either nothing or a message to Exception.
 */
package sek.ase.auditor;

public class NormalExitException extends Exception {
  private static final long serialVersionUID = 1;

  public NormalExitException() {
    super();
  }

  public NormalExitException(String msg) {
    super(msg);
  }

}
