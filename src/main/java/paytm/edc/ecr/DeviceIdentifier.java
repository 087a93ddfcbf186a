/*
 * Holds the vid and pid strings exactly as passed to the constructor.
 */
package paytm.edc.ecr;

class DeviceIdentifier {
    String vid;
    String pid;
    DeviceIdentifier(String vid, String pid) {
        this.vid = vid;
        this.pid = pid;
    }
}
