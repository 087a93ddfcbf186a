/*
 * A device reply. ParseRespData returns data only when checksum matches its SHA-256, and it reads
 * neither command nor requestId.
 */
package paytm.edc.ecr;

class DeviceResponse {
    public String checksum;
    public String data;
    public String command;
    public String requestId;

    DeviceResponse(String checksum, String data, String command, String requestId){
        this.checksum = checksum;
        this.data = data;
        this.command = command;
        this.requestId = requestId;
    }
}
