package torrotra.flashonnotifications;

/**
 * The numbers whose calls flash when "calls from" is set to selected numbers: the screen of
 * Select_SMS_FlashingNumbers, pointed at table r_numbers, which the call flashing services read.
 */
public class SelectedCallNumbersActivity extends Select_SMS_FlashingNumbers
{
    {
        table_name_string = "r_numbers";
    }
}
