/*
 * Callbacks for a vend approval, a refusal with session id, and raw info bytes.
 */
package ch.hc.ic;

public interface AmitInter {
void VendApprove();
void VendDisapprove(String session_id);
void AmitInfo(byte[] amit_info);
}
