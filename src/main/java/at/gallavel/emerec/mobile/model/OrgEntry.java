/*
 * Immutable organisation entry. Lombok generates getters and a constructor taking all four final
 * fields in declaration order. Value-based equality lets entries be compared in collections.
 */
package at.gallavel.emerec.mobile.model;

import java.util.Objects;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public class OrgEntry {

    private final long id;
    private final long orgId;
    private final String title;
    private final String description;

    /**
     * Compares all four fields. Objects.equals lets a null title or description match only another
     * null.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        OrgEntry other = (OrgEntry) o;
        return id == other.id
                && orgId == other.orgId
                && Objects.equals(title, other.title)
                && Objects.equals(description, other.description);
    }

    /**
     * Hashes the same four fields used by equals, so equal entries share a hash code.
     */
    @Override
    public int hashCode() {
        return Objects.hash(id, orgId, title, description);
    }

}
