// Stand-in for the host platform (kd.bos.*): a property that refers to another entity type.
package kd.bos.dataentity.metadata;

public interface IComplexProperty extends IDataEntityProperty {

	IDataEntityType getComplexType();
}
