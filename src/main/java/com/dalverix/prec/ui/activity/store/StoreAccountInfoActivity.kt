/*
 * Shows a store's account screen, with a bank picker and a small fixed map. onCreate builds the
 * layout, fills the bank lookup table, shows a loading indicator and sends the store account
 * request with the saved authorization, passing this activity to the callback. It also wires the
 * header, service and footer controls to other screens. A bank chosen elsewhere comes back through
 * onActivityResult under request code 1001 and is shown as a short code plus name. Once initMap
 * has asked the map fragment for its map, onMapReady styles it and pins a marker built from the
 * latitude, longitude, markerTitle and markerSnippet fields, so those must be set before the map
 * is ready.
 */
package com.dalverix.prec.ui.activity.store

import android.app.Activity
import android.content.Intent
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.MarkerOptions
import com.dalverix.prec.R
import com.dalverix.prec.ui.BaseActivity
import com.dalverix.prec.ui.activity.ServiceTextActivity

import app.config.AppConfig
import app.api.ApiRequests
import app.store.callback.StoreAccountInfoCallback

/**
 * Implements OnMapReadyCallback so that getMapAsync in initMap can hand the finished GoogleMap
 * back to this activity through onMapReady.
 */
class StoreAccountInfoActivity : BaseActivity(), OnMapReadyCallback {
  /**
   * Only assigned in onMapReady, so reading it before the map is ready throws
   * UninitializedPropertyAccessException.
   */
  lateinit var mMap: GoogleMap
  /**
   * Read only when onMapReady places the marker, so whatever value these hold at that moment is
   * used; if nothing has assigned them, the marker and camera go to 0.0, 0.0.
   */
  var latitude: Double = 0.0
  var longitude: Double = 0.0
  var storeName: String? = null
  var storeAddress: String? = null
  var storePhone: String? = null
  var storeEmail: String? = null
  var storeId: String? = null
  /**
   * Given to the marker's info window in onMapReady; empty strings are passed through unchanged.
   */
  var markerTitle: String = ""
  var markerSnippet: String = ""
  /**
   * Holds the full code from the last successful bank pick in onActivityResult, while the label on
   * screen shows only its first three characters.
   */
  var bankCode: String = ""
  /**
   * Stays empty until initBankCodes runs, which onCreate does before any other setup that follows
   * it.
   */
  var bankNames: Map<String, String> = emptyMap()

  // Bank code -> bank name
  fun initBankCodes() {
    // Builds a read-only map of seven-character code strings to display names. If a key appeared
    // twice, mapOf would keep the later pair, so a lookup returns at most one name per code.
    bankNames = mapOf(
      "0040037" to "台灣銀行",
      "0050418" to "土地銀行",
      "0060567" to "合作金庫",
      "0070937" to "第一銀行",
      "0081005" to "華南銀行",
      "0095185" to "彰化銀行",
      "0110026" to "上海銀行",
      "0122009" to "台北富邦銀行",
      "0130017" to "國泰世華銀行",
      "0162380" to "高雄銀行",
      "0172015" to "兆豐國際商銀",
      "0180012" to "全國農業金庫",
      "0210018" to "花旗(台灣)",
      "0480011" to "王道商業銀行",
      "0500108" to "台灣企銀",
      "0520672" to "渣打商銀",
      "0530020" to "台中商銀",
      "0540537" to "京城商銀",
      "0810016" to "匯豐(台灣)",
      "1010011" to "瑞興商銀",
      "1020010" to "華泰銀行",
      "1030019" to "臺灣新光商銀",
      "1080014" to "陽信銀行",
      "1180659" to "板信銀行",
      "1470022" to "三信商銀",
      "8030021" to "聯邦銀行",
      "8050012" to "遠東國際",
      "8060219" to "元大銀行",
      "8070014" to "永豐銀行",
      "8080015" to "玉山銀行",
      "8090267" to "凱基銀行",
      "8100364" to "星展(台灣)銀行",
      "8120012" to "台新國際",
      "8150015" to "日盛國際銀行",
      "8160038" to "安泰銀行",
      "8220901" to "中國信託",
      "0200017" to "日商瑞穗",
      "0220019" to "美國銀行",
      "0230010" to "泰國盤谷",
      "0250012" to "菲律賓首都",
      "0280015" to "美國紐約",
      "0290005" to "新加坡商大華",
      "0390019" to "澳商澳盛",
      "0720014" to "德商德意志",
      "0750006" to "香港商東亞",
      "0760018" to "美商摩根大通",
      "0820017" to "法商巴黎",
      "0860011" to "法商東方匯理",
      "0920010" to "瑞商瑞士",
      "0980016" to "日商三菱日聯",
      "3210019" to "日商三井住友",
      "1040018" to "台北市五信",
      "1140015" to "基隆一信",
      "1150014" to "基隆市二信",
      "1190010" to "淡水一信",
      "1200016" to "淡水信合社",
      "1240012" to "宜蘭信合社",
      "1270019" to "桃園信合社",
      "1300013" to "新竹一信",
      "1320039" to "新竹三信",
      "1460014" to "台中二信",
      "1580019" to "彰化市一信",
      "1610013" to "彰化市五信",
      "1620021" to "彰化六信",
      "1630011" to "彰化十信",
      "1650019" to "鹿港信合社",
      "1780013" to "嘉義三信",
      "1880010" to "台南市三信",
      "2040011" to "高雄三信",
      "2150044" to "花蓮一信",
      "2160016" to "花蓮二信",
      "2220017" to "澎湖一信",
      "2230016" to "澎湖二信",
      "2240015" to "金門縣信合社",
      "5160015" to "基隆區漁會",
      "5130012" to "瑞芳區漁會",
      "5140013" to "萬里區漁會",
      "5260018" to "金門區漁會",
      "6150011" to "基隆市農會",
      "7760017" to "三重區農會",
      "9280018" to "板橋區農會",
      "7780019" to "淡水區農會",
      "7790010" to "樹林區農會",
      "7800014" to "鶯歌區農會",
      "7810015" to "三峽區農會",
      "9040018" to "新莊區農會",
      "9030017" to "汐止區農會",
      "7750016" to "土城區農會",
      "7850019" to "蘆洲區農會",
      "7860010" to "五股區農會",
      "7870011" to "林口區農會",
      "7880012" to "泰山區農會",
      "7890013" to "坪林區農會",
      "7900017" to "八里區農會",
      "7910018" to "金山地區農會",
      "7920019" to "瑞芳地區農會",
      "7930010" to "新店地區農會",
      "7770018" to "中和地區農會",
      "7950012" to "深坑區農會",
      "7960013" to "石碇區農會",
      "7970014" to "平溪區農會",
      "7980015" to "石門區農會",
      "7990016" to "三芝區農會",
      "9840012" to "北投區農會",
      "9850013" to "士林區農會",
      "9860014" to "內湖區農會",
      "9870015" to "南港區農會",
      "9880016" to "木柵區農會",
      "9890017" to "景美區農會",
      "6270016" to "連江縣農會",
      "5110010" to "彰化區漁會",
      "8680013" to "東勢區農會",
      "8690014" to "清水區農會",
      "8700018" to "梧棲區農會",
      "8710019" to "大甲區農會",
      "8720010" to "沙鹿區農會",
      "9010015" to "大里區農會",
      "8740012" to "霧峰區農會",
      "8750013" to "太平區農會",
      "8760014" to "烏日區農會",
      "8770015" to "后里區農會",
      "8780016" to "大雅區農會",
      "8790017" to "潭子區農會",
      "8800011" to "石岡區農會",
      "8810012" to "新社區農會",
      "8820013" to "大肚區農會",
      "8830014" to "外埔區農會",
      "8840015" to "大安區農會",
      "8850016" to "龍井區農會",
      "8860017" to "和平區農會",
      "6121107" to "豐原區農會",
      "6121118" to "神岡區農會",
      "6280017" to "鹿港鎮農會",
      "6290018" to "和美鎮農會",
      "6140043" to "員林市農會",
      "6310013" to "溪湖鎮農會",
      "6320014" to "田中鎮農會",
      "6330015" to "北斗鎮農會",
      "6140087" to "二林鎮農會",
      "6350017" to "線西鄉農會",
      "6360018" to "伸港鄉農會",
      "6140124" to "秀水鄉農會",
      "6380010" to "花壇鄉農會",
      "6390011" to "大村鄉農會",
      "6140179" to "埔心鄉農會",
      "6140180" to "永靖鄉農會",
      "6420017" to "社頭鄉農會",
      "6430018" to "二水鄉農會",
      "9530012" to "田尾鄉農會",
      "6140227" to "埤頭鄉農會",
      "6460011" to "大城鄉農會",
      "6470012" to "溪州鄉農會",
      "6140261" to "竹塘鄉農會",
      "6490014" to "埔鹽鄉農會",
      "6500018" to "福興鄉農會",
      "6510019" to "彰化市農會",
      "6141327" to "芬園鄉農會",
      "6141338" to "芳苑鄉農會",
      "6250014" to "臺中地區農會",
      "5170016" to "南市區漁會",
      "9220012" to "臺南地區農會",
      "5180017" to "南縣區漁會",
      "6180025" to "新營區農會",
      "6180036" to "鹽水區農會",
      "5410019" to "白河區農會",
      "5420010" to "麻豆區農會",
      "6180069" to "佳里區農會",
      "5190018" to "新化區農會",
      "6180081" to "善化區農會",
      "6180092" to "柳營區農會",
      "5670011" to "南化區農會",
      "5470015" to "後壁區農會",
      "5830013" to "東山區農會",
      "5490017" to "下營區農會",
      "6180139" to "六甲區農會",
      "5510012" to "官田區農會",
      "5520013" to "大內區農會",
      "6180162" to "西港區農會",
      "6180184" to "將軍區農會",
      "6180195" to "北門區農會",
      "5560017" to "學甲區農會",
      "5570018" to "新市區農會",
      "5580019" to "安定區農會",
      "5590010" to "山上區農會",
      "6180243" to "玉井區農會",
      "5610015" to "左鎮區農會",
      "5620016" to "仁德區農會",
      "6180298" to "歸仁區農會",
      "5640018" to "關廟區農會",
      "5650019" to "龍崎區農會",
      "6180324" to "永康區農會",
      "5680012" to "七股區農會",
      "6181402" to "楠西區農會",
      "5200012" to "高雄區漁會",
      "5200023" to "小港區漁會",
      "5210024" to "興達港區漁會",
      "5210068" to "林園區漁會",
      "5210079" to "彌陀區漁會",
      "5210091" to "永安區漁會",
      "5210116" to "梓官區漁會",
      "6050018" to "高雄地區農會",
      "6051336" to "小港區農會",
      "6190015" to "鳳山區農會",
      "6190026" to "岡山區農會",
      "6190037" to "旗山區農會",
      "6190048" to "美濃區農會",
      "6190059" to "橋頭區農會",
      "6190060" to "燕巢區農會",
      "6190071" to "田寮區農會",
      "6190082" to "阿蓮區農會",
      "6190093" to "路竹區農會",
      "6190107" to "湖內區農會",
      "6190118" to "茄萣區農會",
      "6190129" to "彌陀區農會",
      "6190130" to "永安區農會",
      "6190141" to "梓官區農會",
      "6190185" to "林園區農會",
      "6190196" to "大寮區農會",
      "6190211" to "仁武區農會",
      "6190222" to "大社區農會",
      "6190244" to "杉林區農會",
      "6190255" to "甲仙地區農會",
      "6190303" to "六龜區農會",
      "6191089" to "鳥松區農會",
      "6191104" to "大樹區農會",
      "6191115" to "內門區農會",
      "5060012" to "桃園區漁會",
      "7630011" to "桃園區農會",
      "7620010" to "大溪區農會",
      "7650013" to "楊梅區農會",
      "7660014" to "大園區農會",
      "7670015" to "蘆竹區農會",
      "7680016" to "龜山區農會",
      "7690017" to "八德區農會",
      "7700011" to "新屋區農會",
      "7710012" to "龍潭區農會",
      "7720013" to "復興區農會",
      "7730014" to "觀音區農會",
      "7640012" to "平鎮區農會",
      "6020015" to "中華民國農會",
      "5070013" to "新竹區漁會",
      "9290019" to "關西鎮農會",
      "9300013" to "新埔鎮農會",
      "9310014" to "竹北市農會",
      "9320015" to "湖口鄉農會",
      "9400016" to "新竹市農會",
      "9330016" to "芎林鄉農會",
      "9340017" to "寶山鄉農會",
      "9350018" to "峨眉鄉農會",
      "9360019" to "北埔鄉農會",
      "9370010" to "竹東地區農會",
      "9380011" to "橫山地區農會",
      "9390012" to "新豐鄉農會",
      "5100019" to "南龍區漁會",
      "5080014" to "通苑區漁會",
      "9020016" to "苗栗市農會",
      "9060010" to "頭份市農會",
      "9070011" to "竹南鎮農會",
      "9080012" to "通霄鎮農會",
      "9090013" to "苑裡鎮農會",
      "9130010" to "後龍鎮農會",
      "9140011" to "卓蘭鎮農會",
      "9150012" to "西湖鄉農會",
      "9170014" to "公館鄉農會",
      "9180015" to "銅鑼鄉農會",
      "9190016" to "三義鄉農會",
      "9200010" to "造橋鄉農會",
      "9210011" to "南庄鄉農會",
      "9230013" to "獅潭鄉農會",
      "9240014" to "頭屋鄉農會",
      "9250015" to "三灣鄉農會",
      "9260016" to "大湖地區農會",
      "5700017" to "南投市農會",
      "9160013" to "草屯鎮農會",
      "6130031" to "集集鎮農會",
      "5730010" to "埔里鎮農會",
      "5740011" to "竹山鎮農會",
      "5750012" to "中寮鄉農會",
      "6130075" to "名間鄉農會",
      "5770014" to "魚池鄉農會",
      "5780015" to "水里鄉農會",
      "5790016" to "國姓鄉農會",
      "5800010" to "鹿谷鄉農會",
      "5810011" to "信義鄉農會",
      "5820012" to "仁愛鄉農會",
      "5120011" to "雲林區漁會",
      "6160012" to "斗六市農會",
      "6160023" to "虎尾鎮農會",
      "6160034" to "西螺鎮農會",
      "6830010" to "北港鎮農會",
      "6160056" to "斗南鎮農會",
      "6850012" to "土庫鎮農會",
      "6160078" to "古坑鄉農會",
      "6160089" to "大埤鄉農會",
      "6160090" to "莿桐鄉農會",
      "6160115" to "二崙鄉農會",
      "6160126" to "崙背鄉農會",
      "6160137" to "台西鄉農會",
      "6160148" to "褒忠鄉農會",
      "6930013" to "東勢鄉農會",
      "6160160" to "四湖鄉農會",
      "6160171" to "口湖鄉農會",
      "6960016" to "水林鄉農會",
      "6970017" to "元長鄉農會",
      "6980018" to "麥寮鄉農會",
      "6990019" to "林內鄉農會",
      "5150014" to "嘉義區漁會",
      "6170024" to "朴子市農會",
      "6170035" to "布袋鎮農會",
      "6170046" to "大林鎮農會",
      "6170057" to "民雄鄉農會",
      "6170068" to "溪口鄉農會",
      "6170079" to "東石鄉農會",
      "6170080" to "義竹鄉農會",
      "6170091" to "鹿草鄉農會",
      "6170105" to "太保市農會",
      "6170116" to "水上鄉農會",
      "8600015" to "中埔鄉農會",
      "6170138" to "番路鄉農會",
      "6170149" to "竹崎地區農會",
      "6170150" to "梅山鄉農會",
      "6170806" to "六腳鄉農會",
      "6170817" to "新港鄉農會",
      "6170862" to "嘉義市農會",
      "8660011" to "阿里山鄉農會",
      "5230015" to "琉球區漁會",
      "5230037" to "東港區漁會",
      "5230048" to "林邊區漁會",
      "5230130" to "枋寮區漁會",
      "6200031" to "東港鎮農會",
      "6200042" to "恆春鎮農會",
      "6200075" to "麟洛鄉農會",
      "6200086" to "九如鄉農會",
      "6200112" to "里港鄉農會",
      "6200167" to "崁頂鄉農會",
      "6200189" to "南州地區農會",
      "6200204" to "琉球鄉農會",
      "6200215" to "滿州鄉農會",
      "7490011" to "內埔地區農會",
      "6200259" to "枋山地區農會",
      "6200868" to "屏東市農會",
      "6200879" to "車城地區農會",
      "6200880" to "屏東縣農會",
      "6200891" to "枋寮地區農會",
      "6200905" to "竹田鄉農會",
      "6200916" to "萬丹鄉農會",
      "6200927" to "長治鄉農會",
      "6200938" to "林邊鄉農會",
      "6200949" to "佳冬鄉農會",
      "6200961" to "高樹鄉農會",
      "6200972" to "萬巒地區農會",
      "6200983" to "潮州鎮農會",
      "6200994" to "新園鄉農會",
      "5020018" to "頭城區漁會",
      "5010017" to "蘇澳區漁會",
      "5380013" to "宜蘭市農會",
      "5850015" to "頭城鎮農會",
      "5860016" to "羅東鎮農會",
      "5870017" to "礁溪鄉農會",
      "5880018" to "壯圍鄉農會",
      "5890019" to "員山鄉農會",
      "5960019" to "五結鄉農會",
      "9120019" to "冬山鄉農會",
      "5980011" to "蘇澳地區農會",
      "5990012" to "三星地區農會",
      "8910015" to "花蓮市農會",
      "6210021" to "吉安鄉農會",
      "6210032" to "壽豐鄉農會",
      "6210043" to "富里鄉農會",
      "8950019" to "瑞穗鄉農會",
      "8960010" to "玉溪地區農會",
      "8970011" to "鳳林地區農會",
      "8980012" to "光豐地區農會",
      "6210098" to "新秀地區農會",
      "5240016" to "新港區漁會",
      "6220011" to "關山鎮農會",
      "6220022" to "成功鎮農會",
      "6220033" to "池上鄉農會",
      "6220103" to "東河鄉農會",
      "6220055" to "長濱鄉農會",
      "6220066" to "台東地區農會",
      "6220077" to "鹿野地區農會",
      "6220088" to "太麻里地區農會",
      "5250017" to "澎湖區漁會",
      "6240013" to "澎湖縣農會",
      "7000010" to "中華郵政公司(劃撥)",
      "7000021" to "中華郵政公司(存簿)"
    )
  }

  /**
   * Asks the layout's map fragment to load its map in the background; the result comes back later
   * through onMapReady, not as a return value.
   */
  fun initMap() {
    try {
      // The cast throws if the view with this id is missing or is not a SupportMapFragment, and
      // the catch below turns that into a log entry, so onMapReady is then never called.
      val mapFragment = supportFragmentManager.findFragmentById(R.id.mapFragment) as SupportMapFragment
      mapFragment.getMapAsync(this)
    } catch (e: Exception) {
      // Sends the failure to the shared logging helper and also prints the stack trace, and the
      // method then goes on to the next step.
      logException(e, "開啟地圖mapFragment失敗")
      e.printStackTrace()
    }
    LocationServices.getFusedLocationProviderClient(this)
  }

  /**
   * Receives results from screens started for a result. Only request code 1001 with RESULT_OK and
   * non-null data is handled; any other result is ignored after the base call.
   */
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    // All three checks must pass before the extras are read, so a cancelled pick leaves bankCode
    // and the label as they were.
    if (requestCode == 1001 && resultCode == Activity.RESULT_OK && data != null) {
      // Precondition: the result must carry a "bankCode" extra, because the non-null assertion
      // throws NullPointerException when it is absent.
      bankCode = data.getStringExtra("bankCode")!!
      val bankName = data.getStringExtra("bankName")
      // Joins the first three characters of the code with the returned name. For example, a code
      // "1234567" with name "X" shows "123 X". The code must be at least three characters long, or
      // substring throws StringIndexOutOfBoundsException; a missing name is rendered as the text
      // "null".
      val displayText = "${bankCode.substring(0, 3)} $bankName"
      findViewById<TextView>(R.id.store_bank_code).text = displayText
    }
  }

  /**
   * Order matters here: setContentView must come before any findViewById, and the loading
   * indicator is shown before the request is sent, so the callback can react to the response on a
   * screen that is already laid out.
   */
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Inflates the layout that supplies every view id looked up below, including the map fragment
    // used by initMap.
    setContentView(R.layout.activity_store_account_info)
    val drawable = getDrawable(R.drawable.bg_taiwan_left)
    val bgTaiwanRightDrawable = getDrawable(R.drawable.bg_taiwan_right)
    val imageFootCoupon = findViewById<ImageView>(R.id.image_foot_coupon)
    setThemeImage(drawable, bgTaiwanRightDrawable, imageFootCoupon)
    // Fills bankNames before any later step in this method runs.
    initBankCodes()
    val messageAmount = findViewById<TextView>(R.id.message_amount)
    updateMessageBadge(messageAmount)
    // Uses the stored "authorization" preference as the request credential, falling back to an
    // empty string when none is saved.
    val client = getPref("authorization", "")
    val loading = getString(R.string.loading)
    // Shows the shared loading indicator with the localized loading text before the network call
    // starts.
    showLoading(this, loading)
    val callback = StoreAccountInfoCallback(this)
    // Sends the account info request. The response goes to a callback that holds a reference to
    // this activity.
    ApiRequests.requestStoreAccountInfo(client, callback)
    // The header menu icon opens the shared menu dialog; the view argument is not used.
    findViewById<ImageView>(R.id.header_menu).setOnClickListener { view ->
      run {
        showMenuDialog()
      }
    }
    findViewById<LinearLayout>(R.id.service_talk).setOnClickListener { view ->
      run {
        try {
          // Opens the dialer with a fixed number already filled in, so the user must still confirm
          // the call. Any exception from starting the activity is logged, not rethrown, and the
          // screen stays as it is.
          val recall = Intent(Intent.ACTION_DIAL)
          recall.data = Uri.parse("tel:0212345678")
          startActivity(recall)
        } catch (e: Exception) {
          logException(e, "電話客服 跳轉失敗")
        }
      }
    }
    // Opens the text service screen with no extras.
    findViewById<LinearLayout>(R.id.service_text).setOnClickListener { view ->
      run {
        val intent = Intent(this, ServiceTextActivity::class.java)
        startActivity(intent)
      }
    }
    // The footer buttons each hand off to a shared navigation helper, so this screen decides
    // nothing about where they lead.
    findViewById<Button>(R.id.foot_detail).setOnClickListener { view ->
      run {
        openHomeForRole()
      }
    }
    findViewById<Button>(R.id.foot_message).setOnClickListener { view ->
      run {
        openMessages()
      }
    }
    findViewById<Button>(R.id.foot_QRCode).setOnClickListener { view ->
      run {
        openCouponOrItem()
      }
    }
    // Same as the other footer buttons, written without the run wrapper.
    findViewById<Button>(R.id.foot_map).setOnClickListener { view -> openArtEventMap() }
    val btnSend = findViewById<Button>(R.id.btn_send)
    // Opens the text service screen, passing a fixed login page address as the "infoUrl" extra.
    btnSend.setOnClickListener { view ->
      run {
        getPref("userAccount", "")
        getPref("authorization", "")
        val loginUrl = "https://promo-portal.example/promote_s/login"
        val intent = Intent(this, ServiceTextActivity::class.java)
        intent.putExtra("infoUrl", loginUrl)
        startActivity(intent)
      }
    }
  }

  /**
   * Applies the same animation resource to both the entering and the exiting screen whenever this
   * activity pauses.
   */
  override fun onPause() {
    super.onPause()
    overridePendingTransition(R.anim.unchange, R.anim.unchange)
  }

  /**
   * Called once the fragment's map is ready. It stores the map, applies the raw style resource,
   * adds a single marker at the current coordinates, moves the camera there at zoom 16 and then
   * locks scrolling and zooming.
   */
  override fun onMapReady(googleMap: GoogleMap) {
    mMap = googleMap
    try {
      // setMapStyle returns false when the style cannot be applied, and loadRawResourceStyle
      // throws Resources.NotFoundException if the raw resource is missing. Both cases are only
      // logged, and the method goes on with the default map style.
      val success = mMap.setMapStyle(
        MapStyleOptions.loadRawResourceStyle(this, R.raw.google_map_style)
      )
      if (!success) {
        logMessage("套用地圖樣式失敗")
      } else {
        logMessage("套用地圖樣式成功")
      }
    } catch (e: Resources.NotFoundException) {
      logException(e, "開啟地圖失敗")
    }
    // Marker icon size in pixels, used as the target width and height when the drawable is scaled.
    val width = 78
    val height = 95
    // Decodes the marker drawable and scales it to 78 by 95 pixels. Passing false turns off
    // filtering while scaling.
    val markerIcon = BitmapDescriptorFactory.fromBitmap(
      Bitmap.createScaledBitmap(
        BitmapFactory.decodeResource(resources, R.drawable.map_mark),
        width,
        height,
        false
      )
    )
    // Both the marker and the camera use this one LatLng, so the pin is centered in the view.
    val location = LatLng(latitude, longitude)
    val markerOptions = MarkerOptions()
      .position(location)
      .title(markerTitle)
      .snippet(markerSnippet)
      .icon(markerIcon)
    // One marker is added each time this method runs, showing markerTitle and markerSnippet in its
    // info window.
    mMap.addMarker(markerOptions)
    val cameraUpdate = CameraUpdateFactory.newLatLng(location)
    mMap.moveCamera(cameraUpdate)
    // Moves the camera to the location, sets zoom level 16, then centers on the location again, so
    // the final view is the store point at that zoom.
    val cameraZoom = CameraUpdateFactory.zoomTo(16.0F)
    mMap.moveCamera(cameraZoom)
    mMap.moveCamera(CameraUpdateFactory.newLatLng(location))
    // Turns off pan and pinch-zoom so the user cannot move the map away from the marker; other
    // gestures keep their default settings.
    mMap.uiSettings.setScrollGesturesEnabled(false)
    mMap.uiSettings.setZoomGesturesEnabled(false)
  }
}
