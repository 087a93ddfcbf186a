/*
 * Declares no members, and SaleRequestData implements it as a marker.
 */
package paytm.edc.ecr;

interface KeepFieldNames {
}
