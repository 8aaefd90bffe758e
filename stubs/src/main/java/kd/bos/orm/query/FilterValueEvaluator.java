// Stand-in for the host platform (kd.bos.*): gives the value of a property when a filter is evaluated.
package kd.bos.orm.query;

public interface FilterValueEvaluator {

	Object getValue(String property);
}
