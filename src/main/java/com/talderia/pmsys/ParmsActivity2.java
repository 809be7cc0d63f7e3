/*
 * Edits the parameters of one node on a bus loop card. It reads the node's block of words from the
 * card's parameter map, shows them scaled for display, lets the user change each value through a
 * number-entry activity, and writes eight words back as hex strings. onCreate binds the views and
 * wires the listeners, then Render fills them from the map. onActivityResult copies picked values
 * back into the fields, and the OK button turns the displayed values back into raw words. The
 * fields num, device, dn and address are set once in onCreate and shared by every handler, while
 * tempct tracks the CT shown so current fields can be rescaled when it changes.
 */
package com.talderia.pmsys;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.example.pmsys.R;
import com.talderia.controls.ParmsListItem;
import com.talderia.mcframe.MCFacade;
import com.talderia.mcframe.support.Algorithm;
import com.talderia.pm.DeviceNode;
import com.talderia.pm.FDMCTL;
import com.talderia.pm.LoopCard;
import com.talderia.pm.entities.Positions;

import java.util.ArrayList;
import java.util.List;

//母线参数设置
public class ParmsActivity2 extends Activity {
	
	private TextView tvExit,tvBusNo,tvAddress,tvType,tvSetedU,tvSetedI,tvMaxU,tvMaxI,tvMinU,tvCT,tvRateU,tvRateI,tvRate;
	private TextView tvCGType;
	private EditText etInstallPosition,etOPT;
	private int num;
	private boolean allowwarming = false;
	private boolean buzzer = false;
	/**
	 * Read from MainActivity when the activity object is built, and passed as both arguments to
	 * GetDevice in onCreate.
	 */
	private int baseBusNo = MainActivity.basebusNo;
	private List<ParmsListItem> parmsListItems = new ArrayList<ParmsListItem>();
	/**
	 * Set while a NumbersActivity is open so repeated taps cannot start a second picker; cleared
	 * in onActivityResult for both the Setting and ParmsSet request codes.
	 */
	private boolean isActivityOpen = false;
	
	//地址
	private int address;	
	private LoopCard device;
	private DeviceNode dn;
	private Spinner spBaud;
	
	
	/**
	 * True when the device software version is below 2. The rate fields are then hidden, and
	 * saving resends the stored rate word unchanged.
	 */
	private boolean isOldLP = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(((FDMCTL)(MCFacade.Instance().GetCTL())).isSmallScreen())
			setContentView(R.layout.activity_parms_setting2_td_8); 
		else
		    setContentView(R.layout.activity_parms_setting2);
        // Keeps the activity open when the user touches outside its window.
        setFinishOnTouchOutside(false);	
		
		// The "address" extra is used as an index into the card's node list, not as the bus
		// address; the node's own address is read from that node next. It defaults to 0 when
		// absent.
		num = getIntent().getIntExtra("address", 0);
		device = (LoopCard)MCFacade.Instance().GetDevice(baseBusNo, baseBusNo); 
		dn =device.getDeviceNodes().get(num);
		address = dn.getAddress();
		
		tvExit = (TextView)findViewById(R.id.textViewexit);
		tvBusNo = (TextView)findViewById(R.id.TextViewbusno);
		tvAddress = (TextView)findViewById(R.id.editTextaddress);
		tvType = (TextView)findViewById(R.id.TextViewtype);
		tvCT = (TextView)findViewById(R.id.editTextct);
		tvSetedU = (TextView)findViewById(R.id.editTextsetedu);
	    tvSetedI = (TextView)findViewById(R.id.editTextsetedi);
	    tvMaxU = (TextView)findViewById(R.id.editTextmaxu);
	    tvMaxI = (TextView)findViewById(R.id.editTextmaxi);
	    tvMinU = (TextView)findViewById(R.id.editTextminu);
	    tvRate = (TextView)findViewById(R.id.textView8);
	    tvRateU = (TextView)findViewById(R.id.editTextrateu);
	    tvRateI = (TextView)findViewById(R.id.editTextratei);
	    tvCGType=(TextView)findViewById(R.id.textViewCGtype);
	    etOPT=(EditText)findViewById(R.id.editTextopt);
	    etInstallPosition=(EditText)findViewById(R.id.editTextinstallposition);
	    
		tvBusNo.setText(baseBusNo+"");
		tvAddress.setText(address+"");
		tvType.setText(address+"");
		// The high byte of the node type ID picks the config entry, so type ID 0x0305 looks up
		// "m3".
		tvCGType.setText(MCFacade.Instance().GetSysCfgAttr("m"+(dn.getTypeID()>>8), "desc"));
		etInstallPosition.setText(dn.getDeviceDesc());
		// 软件版本低于2.0的设备不支持变比设置
		Float softwareVersion = device.getMapParms().get(1541+ "") / 100.0f;
		// The stored word is divided by 100, so a stored 150 gives 1.5, which counts as below 2.
		if(softwareVersion<2)
		{
			tvRate.setVisibility(View.INVISIBLE);
			tvRateU.setVisibility(View.INVISIBLE);
			tvRateI.setVisibility(View.INVISIBLE);
			isOldLP = true;
		}
		else
		{
			// Each node owns 12 words starting at 0xC00+(address-1)*12, and map keys are that
			// index as a decimal string. For address 3, offset 2 is key "3098". Its low byte shows
			// as rate U and its high byte as rate I, so word 773 shows 5 and 3.
			tvRateU.setText((device.getMapParms().get((0xC00+(address-1)*12+2)+"")&0xFF)+"");
			tvRateI.setText((device.getMapParms().get((0xC00+(address-1)*12+2)+"")>>8)+"");
		}
		
		// CT uses the Setting request code so its result rescales the currents; the other fields
		// use ParmsSet with a "temp" tag naming the field.
		tvCT.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!isActivityOpen) 
				{
					isActivityOpen = true;
					Intent intent = new Intent();
					intent.setClass(ParmsActivity2.this, NumbersActivity.class);
					// Each picker gets the current text with "C" appended; onActivityResult drops
					// the last character of the text that comes back.
					intent.putExtra("text", tvCT.getText().toString()+"C");
					startActivityForResult(intent, ActivityJumpResult.Setting.getValue());
				}
			}
		});	
		
		tvSetedU.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (!isActivityOpen) 
				{
					isActivityOpen = true;
					Intent intent = new Intent();
					intent.setClass(ParmsActivity2.this, NumbersActivity.class);
					intent.putExtra("text", tvSetedU.getText().toString()+"C");
					intent.putExtra("temp", "tvSetedU");
					startActivityForResult(intent, ActivityJumpResult.ParmsSet.getValue());
				}
			}
		});
		
		tvSetedI.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!isActivityOpen) 
				{
					isActivityOpen = true;
					Intent intent = new Intent();
					intent.setClass(ParmsActivity2.this, NumbersActivity.class);
					intent.putExtra("text", tvSetedI.getText().toString()+"C");
					intent.putExtra("temp", "tvSetedI");
					startActivityForResult(intent, ActivityJumpResult.ParmsSet.getValue());
				}
			}
		});
	    
		tvMaxU.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!isActivityOpen) 
				{
					isActivityOpen = true;
					Intent intent = new Intent();
					intent.setClass(ParmsActivity2.this, NumbersActivity.class);
					intent.putExtra("text", tvMaxU.getText().toString()+"C");
					intent.putExtra("temp", "tvMaxU");
					startActivityForResult(intent, ActivityJumpResult.ParmsSet.getValue());
				}
			}
		});
		tvMinU.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!isActivityOpen) 
				{
					isActivityOpen = true;
					Intent intent = new Intent();
					intent.setClass(ParmsActivity2.this, NumbersActivity.class);
					intent.putExtra("text", tvMinU.getText().toString()+"C");
					intent.putExtra("temp", "tvMinU");
					startActivityForResult(intent, ActivityJumpResult.ParmsSet.getValue());
				}
			}
		});
		tvMaxI.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!isActivityOpen) 
				{
					isActivityOpen = true;
					Intent intent = new Intent();
					intent.setClass(ParmsActivity2.this, NumbersActivity.class);
					intent.putExtra("text", tvMaxI.getText().toString()+"C");
					intent.putExtra("temp", "tvMaxI");
					startActivityForResult(intent, ActivityJumpResult.ParmsSet.getValue());
				}
			}
		});
		tvRateU.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!isActivityOpen) 
				{
					isActivityOpen = true;
					Intent intent = new Intent();
					intent.setClass(ParmsActivity2.this, NumbersActivity.class);
					intent.putExtra("text", tvRateU.getText().toString()+"C");
					intent.putExtra("temp", "tvRateU");
					startActivityForResult(intent, ActivityJumpResult.ParmsSet.getValue());
				}
			}
		});
		tvRateI.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!isActivityOpen) 
				{
					isActivityOpen = true;
					Intent intent = new Intent();
					intent.setClass(ParmsActivity2.this, NumbersActivity.class);
					intent.putExtra("text", tvRateI.getText().toString()+"C");
					intent.putExtra("temp", "tvRateI");
					startActivityForResult(intent, ActivityJumpResult.ParmsSet.getValue());
				}
			}
		});
		
		// Closes without writing anything to the device.
		tvExit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ParmsActivity2.this.finish();
			}
		});
		
		ImageView buttonauto = (ImageView)findViewById(R.id.buttonauto);
		// Swaps the drawable on press and release. On release it fills the fields with system
		// config defaults; the current values are parsed as int, so ratedI and upperI must be
		// integer strings or parseInt throws.
		buttonauto.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN)
					((ImageView)v).setImageDrawable(getResources().getDrawable(R.drawable.auto1g));
				else if(event.getAction() == MotionEvent.ACTION_UP)
				{
					((ImageView)v).setImageDrawable(getResources().getDrawable(R.drawable.auto1w));
					int ct=Integer.parseInt(tvCT.getText().toString());
					tvSetedU.setText(MCFacade.Instance().GetSysCfgAttr("ratedU", "value")+"");
					tvMaxU.setText(MCFacade.Instance().GetSysCfgAttr("upperU", "value")+"");
					tvMinU.setText(MCFacade.Instance().GetSysCfgAttr("lowerU", "value")+"");
					tvSetedI.setText(Integer.parseInt(MCFacade.Instance().GetSysCfgAttr("ratedI", "value"))+"");
					tvMaxI.setText(Integer.parseInt((MCFacade.Instance().GetSysCfgAttr("upperI", "value")))+"");
				}
				return false;
			}
		});

		ImageView buttonok = (ImageView)findViewById(R.id.buttonok);
		buttonok.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				if(event.getAction() == MotionEvent.ACTION_DOWN)
					((ImageView)v).setImageDrawable(getResources().getDrawable(R.drawable.ok1g));
				else if(event.getAction() == MotionEvent.ACTION_UP)
				{
					((ImageView)v).setImageDrawable(getResources().getDrawable(R.drawable.ok1w));
				    // Builds the words in the order of offsets +1 to +8 that Render reads: CT,
				    // rate, set U, set I, channels, max U, min U, max I.
				    List<String> values = new ArrayList<String>();
				    int ct=Integer.parseInt(tvCT.getText().toString());
				    values.add(Algorithm.WordToHexString(ct));
				    if(isOldLP)
				    {
				    	values.add(Algorithm.WordToHexString(device.getMapParms().get((0xC00+(address-1)*12+2)+"")));
				    }
				    else 
				    {
				    	values.add(Algorithm.WordToHexString(Integer.parseInt(tvRateU.getText().toString())+(Integer.parseInt(tvRateI.getText().toString())<<8)));
				    }
				    String state;
                    int optstate=0;
				    try
				    {
				    	// 每个数字代表一个通道，转换为对应的位
				    	state=etOPT.getText().toString();
				    	// Each digit d sets bit d-1, so "135" gives 1+4+16=21. Any non-digit makes
				    	// parseInt throw, which shows a toast, and nothing is sent.
				    	for(int i=0;i<state.length();i++)
					    {
					    	optstate+=1<<(Integer.parseInt(state.substring(i,i+1))-1);
					    }
				    }
					catch(Exception e)
					{
						Toast.makeText(getApplicationContext(), "通道格式错误", Toast.LENGTH_SHORT).show();
						return false;
					}
				    
				    // Voltages are stored in tenths: 220.0 becomes 2200.
				    values.add(Algorithm.WordToHexString((int)(Float.parseFloat(tvSetedU.getText().toString())*10)));
				    // Undoes Render's current scaling: 100.0 shown with CT 20 gives 100*10/20=50,
				    // and the int cast truncates.
				    values.add(Algorithm.WordToHexString((int)(Float.parseFloat(tvSetedI.getText().toString())*10/ct)));
				    values.add(Algorithm.WordToHexString(optstate));
				    values.add(Algorithm.WordToHexString((int)(Float.parseFloat(tvMaxU.getText().toString())*10)));
				    values.add(Algorithm.WordToHexString((int)(Float.parseFloat(tvMinU.getText().toString())*10)));
				    values.add(Algorithm.WordToHexString((int)(Float.parseFloat(tvMaxI.getText().toString())*10/ct)));
				    device.SetParms(values,address);
				    try {
						// Blocks the touch handler for 50 ms after sending, before the position is
						// updated.
						Thread.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				    // The position always becomes the group description plus the entered text,
				    // even when that text is blank; only non-blank text is stored in a Positions
				    // record.
				    dn.setPosition(dn.getGroupDesc()+etInstallPosition.getText().toString());
				    if(!etInstallPosition.getText().toString().trim().equals(""))
				    {
					  Positions p=new Positions();
					  p.setDeviceDesc(etInstallPosition.getText().toString());
					  dn.setDeviceDesc(etInstallPosition.getText().toString());
					  p.setMacAddr(dn.getMacAddr());
					  // Looks up a record by MAC address, updates it if a row exists and inserts
					  // one otherwise; the cursor is closed afterwards.
					  Cursor c = Positions.p.ResearchPosition(dn.getMacAddr());
					  if(c.moveToNext())
							p.UpdatePosition();
                            else
                    	         p.SavePostion();
					  c.close();
				    }
				    Toast.makeText(getApplicationContext(), "设置完成", Toast.LENGTH_SHORT).show();
				}
				
				return false;
			}
		});
		Render();
	}
	
	int tempct=0;
	
	private void Render() 
	{
	    // The CT word at offset 1 is also kept in tempct as the baseline for later rescaling.
	    int ct=device.getMapParms().get((0xC00+(address-1)*12+1)+"");
	    tempct=ct;	
		tvCT.setText(ct+"");
		tvSetedU.setText(device.getMapParms().get((0xC00+(address-1)*12+3)+"")/10.0f+"");
		tvMaxU.setText(device.getMapParms().get((0xC00+(address-1)*12+6)+"")/10.0f+"");
		tvMinU.setText(device.getMapParms().get((0xC00+(address-1)*12+7)+"")/10.0f+"");
		int state=device.getMapParms().get((0xC00+(address-1)*12+5)+"");
		String optstate="";
		// Bits 0 to 8 of the channel word become digits 1 to 9, the reverse of the OK handler's
		// encoding, so 21 shows as "135".
		for(int i=1;i<=9;i++)
		{
			if((state>>(i-1)&1)==1)
				optstate+=i;
		}
		etOPT.setText(optstate);
		// Current words hold tenths per CT unit: stored 50 with CT 20 shows 5.0*20=100.0.
		tvSetedI.setText(device.getMapParms().get((0xC00+(address-1)*12+4)+"")/10.0f*ct+"");
		tvMaxI.setText(device.getMapParms().get((0xC00+(address-1)*12+8)+"")/10.0f*ct+"");
		
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		switch (ActivityJumpResult.GetActivityJumpResult(requestCode)) 
		{
			case Setting:
			{
				isActivityOpen = false;
				if (data!=null) 
				{
					Bundle bundle = data.getExtras();
					if (bundle!=null) 
					{
						String text = bundle.getString("text");
						tvCT.setText(text.substring(0, text.length()-1));
                        // Scales both currents by new CT over old so the raw word saved later
                        // stays the same. For example, 100.0 with old CT 20 and new CT 40 becomes
                        // 200.0, which saves as 200*10/40=50 again. tempct is then updated so the
                        // next change scales from this CT.
                        tvSetedI.setText(Float.parseFloat(tvSetedI.getText().toString())*Integer.parseInt(tvCT.getText().toString())/tempct+"");
                        tvMaxI.setText(Float.parseFloat(tvMaxI.getText().toString())*Integer.parseInt(tvCT.getText().toString())/tempct+"");
                        tempct=Integer.parseInt(tvCT.getText().toString());
					}
				}	
				break;
			}
			case ParmsSet:
			{
				isActivityOpen = false;
				if (data!=null) 
				{
					Bundle bundle = data.getExtras();
					if (bundle!=null) 
					{
						String text = bundle.getString("text");
						// For field pickers the result code, not the request code, picks the
						// field: 8 set U, 9 set I, 10 max U, 11 min U, 12 max I, 13 rate U, 14
						// rate I. Other codes are ignored.
						switch (resultCode) 
						{
						   case 8:
						   {
							tvSetedU.setText(text.substring(0, text.length()-1));
							break;
						   }
						   case 9:
					       {
							tvSetedI.setText(text.substring(0, text.length()-1));
							break;
						   }
						   case 10:
						   {
							tvMaxU.setText(text.substring(0, text.length()-1));
							break;
						   }
						   case 11:
						   {
						    tvMinU.setText(text.substring(0, text.length()-1));
							break;
						   }
						   case 12:
		                   {
			   	            tvMaxI.setText(text.substring(0, text.length()-1));
			   	            break;
		                   }
						   case 13:
				           {
					       tvRateU.setText(text.substring(0, text.length()-1));
					       break;
				           }
						   case 14:
				           {
					       tvRateI.setText(text.substring(0, text.length()-1));
					       break;
				           }
						}
					}
				}
				break;	
			}
			default:
				break;
		}	
	}
	
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// On API 19 and above, reapplies immersive fullscreen each time the window gains focus.
		if (hasFocus && Build.VERSION.SDK_INT >= 19) 
		{
			getWindow().getDecorView().setSystemUiVisibility(
					 View.SYSTEM_UI_FLAG_FULLSCREEN //全屏
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN  //布局全屏
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION   //隐藏导航栏       
					| View.SYSTEM_UI_FLAG_IMMERSIVE
					| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
			);

		}
	}
	
    @Override
   public boolean dispatchTouchEvent(MotionEvent ev) {
  	   // Every finger-down anywhere in the activity sends empty message 0 to the light handler,
  	   // when one exists, before normal dispatch.
  	   if (ev.getAction() == MotionEvent.ACTION_DOWN) {
 		  if(MCFacade.Instance().GetLightHandler() != null)
 			  MCFacade.Instance().GetLightHandler().sendEmptyMessage(0);
 	    }
        return super.dispatchTouchEvent(ev);
    }
	
}
