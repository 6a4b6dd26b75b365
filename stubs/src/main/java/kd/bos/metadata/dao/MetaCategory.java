// Stand-in for the host platform: the kinds of designed metadata.
package kd.bos.metadata.dao;

public enum MetaCategory {
    Entity
}
