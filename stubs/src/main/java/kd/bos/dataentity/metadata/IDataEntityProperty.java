package kd.bos.dataentity.metadata;

/**
 * Stand-in for the platform: a property of a data object's type.
 */
public interface IDataEntityProperty {

    String getName();
}
