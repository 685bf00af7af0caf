/*
 * Models a named permission with a set of one-letter actions (r, w, e, x, or * for all of them),
 * using BasicPermission's dotted-name and wildcard matching. fromPermissionDefinition parses
 * single text definitions such as "a.b.rw", and fromPermissionCollectionDefinition parses
 * comma-separated lists of them. The collection helpers pass each Permission through addCombined
 * so that entries with the same name have their actions joined, and removeImplied then drops
 * entries that another entry already covers.
 */
package com.selvirio.stratusphere.model.user;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.google.common.collect.Sets;
import com.selvirio.stratusphere.model.user.json.PermissionDeserializer;
import com.selvirio.stratusphere.model.user.json.PermissionSerializer;

import java.security.BasicPermission;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

@JsonSerialize(using = PermissionSerializer.class)
@JsonDeserialize(using = PermissionDeserializer.class)
public class Permission extends BasicPermission {
	/**
	 * Kept exactly as given, so getActions and toString return the caller's text rather than a
	 * rebuilt form.
	 */
	private final String actionsString;
	final Set<Action> actions;

	public enum Action {
		READ('r'), WRITE('w'), EXPORT('e'), EXECUTE('x');
		final char abrv;

		Action(char abrv) {
			this.abrv = abrv;
		}

		/**
		 * 'r', 'w' and 'e' are matched directly; any other letter is found by scanning values(),
		 * so 'x' gives EXECUTE and an unknown letter throws.
		 */
		static Action forAbbreviation(char abrv) {
			switch (abrv) {
			case 'e':
				return EXPORT;
			case 'r':
				return READ;
			case 'w':
				return WRITE;
			default:
				for (Action act : Action.values()) {
					if (act.getAbbreviation() == abrv) {
						return act;
					}
				}
				throw new IllegalArgumentException("Unknown abbreviation: " + abrv);
			}
		}

		char getAbbreviation() {
			return abrv;
		}
	}

	/**
	 * A null actions string throws after super runs. An empty string gives no actions. A '*' in
	 * first place grants all four actions, but "r*", "*r" and "**" all throw.
	 */
	public Permission(String name, String actions) {
		super(name, actions);
		if (actions == null) {
			throw new IllegalArgumentException("Actions must be defined");
		}
		actionsString = actions;

		this.actions = new HashSet<>();
		boolean wildcardMet = false;
		for (char c : actions.toCharArray()) {
			if (c == '*') {
				if (this.actions.size() > 0) {
					throw new IllegalArgumentException("Wildcard cannot be specified after specific actions");
				}
				this.actions.addAll(Arrays.asList(Action.values()));
				wildcardMet = true;
			} else {
				if (wildcardMet) {
					throw new IllegalArgumentException("Specific actions cannot be specified after wildcard");
				}
				// forAbbreviation() might throw an illegal argument
				this.actions.add(Action.forAbbreviation(c));
			}
		}
	}

	@Override
	public String getActions() {
		return actionsString;
	}

	public Set<Action> getActionsSet() {
		return actions;
	}

	@Override
	public boolean implies(java.security.Permission permission) {
		// BasicPermission.implies returns false for a different class, so the cast is reached only
		// for a Permission. Every requested action must also be held: "a.*" with rw implies "a.b"
		// with r, but not "a.b" with x.
		return (super.implies(permission)) && getActionsSet().containsAll(((Permission) permission).getActionsSet());
	}

	/**
	 * Splits at the last period, giving the name before it and the actions after it; null or blank
	 * input returns null.
	 */
	public static Permission fromPermissionDefinition(String permissionDefinition) {
		permissionDefinition = StringUtils.trimToNull(permissionDefinition);
		// don't create blank Permissions
		if (StringUtils.isEmpty(permissionDefinition)) {
			return null;
		}

		String name = null, actions = null;
		String[] permComps = permissionDefinition.split("\\.");

		// Find the last period and fill in Name + Action
		int lastPeriodIdx = permissionDefinition.lastIndexOf(".");
		// Text with no period, or with only a leading one such as ".rw", leaves no name and
		// throws.
		if (lastPeriodIdx <= 0) {
			throw new IllegalArgumentException("Invalid permission definition: " + permissionDefinition);
		}
		// With three or more dotted parts, ".*" is appended to the name, so "a.b.rw" gives the
		// name "a.b.*", while "a.rw" keeps the name "a".
		name = permissionDefinition.substring(0, lastPeriodIdx);
		// check for wildcard
		if (!name.endsWith("*") && permComps.length > 2) {
			// ends with no wildcards yet a wildcard needs to be applied
			// append a '.*' at the end of the name string
			name = name + ".*";
		}
		// A trailing period, as in "a.", gives empty actions and so a permission with no actions.
		actions = permissionDefinition.substring(lastPeriodIdx + 1);

		return new Permission(name, actions);
	}

	/**
	 * Blank entries drop out through the null from fromPermissionDefinition, and an entry already
	 * implied by earlier ones is skipped. Null or empty input returns null.
	 */
	public static PermissionCollection fromPermissionCollectionDefinition(String permissionCollectionDefinition) {
		if (StringUtils.isEmpty(permissionCollectionDefinition)) {
			return null;
		}
		PermissionCollection perms = new Permissions();
		Permission perm = null;
		for (String permDef : permissionCollectionDefinition.split("\\,")) {
			perm = fromPermissionDefinition(permDef);
			// check that the permission to be added does not already implied in the mix
			// to prevent adding over-lapping permissions
			if (perm != null && !perms.implies(perm)) {
				addCombined(perms, perm);
			}
		}
		return perms;
	}

	/**
	 * Converts a {@link PermissionCollection} to a {@link Set} of
	 * {@link Permission}s.
	 */
	public static Set<Permission> toSet(PermissionCollection pC) {
		// Any element that is not this Permission class throws instead of being skipped.
		if (pC == null) {
			return null;
		}
		Set<Permission> pSet = new HashSet<>();
		Enumeration<java.security.Permission> pE = pC.elements();
		java.security.Permission p = null;
		while (pE.hasMoreElements()) {
			p = pE.nextElement();
			if (!(p instanceof Permission)) {
				throw new IllegalArgumentException("Only LWL permissions allowed, not " + p.getClass());
			}
			pSet.add((Permission) p);
		}
		return pSet;
	}

	public static <P extends java.security.Permission> PermissionCollection toCollection(Set<P> pS) {
		return toCollection(pS, true);
	}

	/**
	 * Permission elements are joined by name through addCombined; other permission types are added
	 * only if they are not already implied.
	 */
	public static <P extends java.security.Permission> PermissionCollection toCollection(Set<P> pS,
			boolean removeImplied) {
		if (pS == null) {
			return null;
		}
		PermissionCollection pC = new Permissions();
		for (P p : pS) {
			if (p instanceof Permission) {
				addCombined(pC, (Permission) p);
			} else if (!pC.implies(p)) {
				pC.add(p);
			}
		}
		if (removeImplied) {
			pC = removeImplied(pC);
		}
		return pC;
	}

	/**
	 * Keeps each element that no other element, compared by identity, implies. For example, from
	 * "a.*" with rw and "a.b" with r, only the first is kept. The result is rebuilt with
	 * removeImplied set to false so that toCollection does not call back into this method.
	 */
	public static PermissionCollection removeImplied(PermissionCollection pc) {
		PermissionCollection newPc = null;
		if (pc != null) {
			List<java.security.Permission> permList = Collections.list(pc.elements());
			newPc = toCollection(permList.stream()
					.filter(p -> permList.parallelStream().noneMatch(lp -> lp != p && lp.implies(p)))
					.collect(Collectors.toSet()), false);
		}
		return newPc;
	}

	/**
	 * When only one side is null, the other side is returned as it is.
	 */
	public static PermissionCollection merge(PermissionCollection set1, PermissionCollection set2) {
		if (set1 != null && set2 == null) {
			return set1;
		} else if (set1 == null && set2 != null) {
			return set2;
		} else if (set1 == null && set2 == null) {
			throw new IllegalArgumentException("Both sets cannot be null");
		}
		// same-named permissions of the two sets are both kept here; toCollection joins their actions
		Set<java.security.Permission> uniquePermissions = Sets.newIdentityHashSet();
		uniquePermissions.addAll(toSet(set1));
		uniquePermissions.addAll(toSet(set2));

		return toCollection(uniquePermissions);
	}

	/**
	 * If pc already holds a Permission with the same name, p is replaced by one holding the union
	 * of both action sets in enum order. For example, an existing "w" and a new "xr" give "rwx".
	 * Only the first match is used.
	 */
	private static void addCombined(PermissionCollection pc, Permission p) {
		for (java.security.Permission existing : Collections.list(pc.elements())) {
			if (existing instanceof Permission && existing.getName().equals(p.getName())) {
				StringBuilder sb = new StringBuilder();
				for (Action a : Action.values()) {
					if (((Permission) existing).actions.contains(a) || p.actions.contains(a)) {
						sb.append(a.getAbbreviation());
					}
				}
				p = new Permission(p.getName(), sb.toString());
				break;
			}
		}
		if (!pc.implies(p)) {
			pc.add(p);
		}
	}

	@Override
	public String toString() {
		// Produces the text that fromPermissionDefinition reads back, e.g. name "a.*" with actions
		// "rw" gives "a.*.rw".
		return getName() + "." + getActions();
	}

}
