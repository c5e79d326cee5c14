package fad.swingXt.binding.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Predicates joined by "and" or "or": a record matches when all (and) or any (or) of them match.
 * With no predicates, an "and" matches every record and an "or" none.
 */
public class CompoundPredicate extends Predicate {

	private final String operator;
	private final List<Predicate> predicates = new ArrayList<>();

	public CompoundPredicate(String operator) {
		super();
		this.operator = operator == null ? "and" : operator;
	}

	@Override
	public String getOperator() {
		return operator;
	}

	public void add(Predicate predicate) {
		if (predicate != null)
			predicates.add(predicate);
	}

	public void add(Collection<Predicate> predicates) {
		for (Predicate p : predicates)
			add(p);
	}

	public Collection<Predicate> getPredicates() {
		return Collections.unmodifiableList(predicates);
	}

	public int getPredicateCount() {
		return predicates.size();
	}

	@Override
	public boolean apply(Data_model.Record rec) {
		boolean or = "or".equalsIgnoreCase(operator.trim());
		for (Predicate p : predicates) {
			boolean match = p.apply(rec);
			if (or && match)
				return true;
			if (!or && !match)
				return false;
		}
		return !or;
	}

	@Override
	public String toString() {
		return "(" + operator + " " + predicates + ")";
	}
}
