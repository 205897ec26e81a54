/*
 * Empty common supertype of TreePartition and LockPartition, with no members.
 */
package edu.bellalia.dblab.itcomp.server;

public abstract class Partition {

}
