/*
 * Declares no members, so it holds no state and does nothing.
 */
package kd.fi.psa.business.base.datasync.exec;

public class AlgoXRecalculateExecutor {
}
