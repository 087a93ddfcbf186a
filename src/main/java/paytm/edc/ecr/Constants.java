/*
 * Numeric codes for errors and device commands. ErrorResponse turns an ErrorType into a string
 * status code, so Timeout becomes "1101".
 */
package paytm.edc.ecr;

class Constants{

    enum ErrorType{
        /**
         * ErrorResponse maps only to the four nonzero codes, never to None.
         */
        None(0),
        DeviceNotAvailable(1100),
        Timeout(1101),
        InvalidChecksum(1102),
        GenericError(1103);

        private int val;
        ErrorType(int val){
            this.val = val;
        }
        public int getIntVal() {
            return this.val;
        }
    }

    enum Command {
        None(0),
        process_transaction(1),
        void_transaction(2),
        cancel_transaction(3),
        status_query(4),
        connection_check(5),
        print_receipt(6);

        private int val;
        Command(int val){
            this.val = val;
        }
        public int getIntVal() {
            return this.val;
        }
    }
}
