/*
 * Lists pen MAC addresses and shows each pen's connection state as the background of its status
 * button. States live in PenConnectedState, keyed by address. add(String) sets an address to
 * Disconnected, and changePenStatus updates it. getView reads the map on every draw, so rows
 * change only when the list is redrawn. Both buttons of every row share the listener given to the
 * constructor.
 */
package kr.dravevel.pengateway.UI;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import kr.dravevel.pengateway.R;

public class Setting0DeviceAdapter extends ArrayAdapter<String>
{
    private final String TAG = "[Set/DeviceAdapter]";

    public static final int PenStatus_Connected = 1;
    public static final int PenStatus_Connecting = 2;
    public static final int PenStatus_Disconnected = 3;

    private int mSelectedPosition = -1;
    private View mLastSelectedItemView = null;
    private View.OnClickListener mRegisterClickListener = null;
    /**
     * Maps each address to one of the three PenStatus_ values.
     */
    private Map<String, Integer> PenConnectedState = null;

    public Setting0DeviceAdapter(Context context, View.OnClickListener register)
    {
        // Layout resource 0 is passed because getView inflates its own row layout.
        super(context, 0);
        mRegisterClickListener = register;
        PenConnectedState = new HashMap<String, Integer>();
    }

    public int getPenStatus(String MacAddr)
    {
        // Only addresses added or set before may be asked for. A missing key returns null, and
        // unboxing null to int throws NullPointerException.
        return PenConnectedState.get(MacAddr);
    }

    public void changePenStatus(String MacAddr, int iStatus)
    {
        PenConnectedState.put(MacAddr, iStatus);
    }

    @Override
    public void add(String item)
    {
        super.add(item);
        // Every add resets the state to Disconnected. A duplicate address appears twice in the
        // list but shares one map entry.
        PenConnectedState.put(item, PenStatus_Disconnected);
    }

    @Override
    public View getView(final int position, View view, final ViewGroup parent)
    {

        // Listeners are attached only when a row is first inflated. Recycled rows keep the ones
        // set then.
        if (view == null)
        {
            view = LayoutInflater.from(getContext()).inflate(R.layout.item_setting_device, parent, false);

            // 등록버튼 리스너
            view.findViewById(R.id.btn_pen_status).setOnClickListener(mRegisterClickListener);
            view.findViewById(R.id.btn_pen_info).setOnClickListener(mRegisterClickListener);
        }

        String item = getItem(position);

        // 펜 MAC 주소 설정
        TextView macAddr = (TextView) view.findViewById(R.id.mac_address);
        macAddr.setText(item);

        // 펜 상태에 따른 버튼 이미지 설정
        final Button registerBtn = (Button) view.findViewById(R.id.btn_pen_status);

        // A state outside the three known values leaves whatever background a recycled row already
        // had.
        switch (PenConnectedState.get(item))
        {
        case PenStatus_Connected:
            registerBtn.setBackgroundResource(R.drawable.btn_pen_connect_selector);
            break;
        case PenStatus_Connecting:
            registerBtn.setBackgroundResource(R.drawable.progress_pen_connecting);
            try
            {
                // The connecting drawable is cast to AnimationDrawable and started. A failed cast
                // is caught and only printed, leaving a still image.
                AnimationDrawable frameAnimation = (AnimationDrawable) registerBtn.getBackground();
                frameAnimation.start();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            break;
        case PenStatus_Disconnected:
            registerBtn.setBackgroundResource(R.drawable.btn_pen_disconnected);
            break;
        }

        return view;
    }

}
