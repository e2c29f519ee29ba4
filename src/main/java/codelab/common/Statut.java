/*
 * The three roles a user can have, with one test per role that compares by identity.
 */
package codelab.common;

public enum Statut {
	STUDENT, TUTOR, ADMIN;

	public boolean isAdmin() { return this == ADMIN; }
	public boolean isTutor() { return this == TUTOR; }
	public boolean isStudent() { return this == STUDENT; }
}
