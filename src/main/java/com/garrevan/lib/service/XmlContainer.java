/*
 * Builds a widget tree from an XML layout node, keeps name-based lookup tables for views, groups,
 * actions and dvids, and converts design-space sizes into screen pixels for views that hold a
 * reference back to it. The full constructor reads the screen size and loads designWidth and
 * designHeight from the root's attributes. It then picks a scale factor and walks the element tree
 * recursively, creating widgets by reflection, registering named views and listeners, and reading
 * the relation element into the dvid table. For the main screen it then measures the visible block
 * children of root to derive an extra vertical stretch and a left shift. clear() tears the tables
 * down again, and the one-argument constructor loads nothing.
 */
package com.garrevan.lib.service;

import android.content.Context;

import com.garrevan.lib.action.BaseAction;
import com.garrevan.lib.action.DvidInfo;
import com.garrevan.lib.action.TimerAction;
import com.garrevan.lib.core.DataSource;
import com.garrevan.lib.domain.Device;
import com.garrevan.lib.util.Global;
import com.garrevan.lib.util.Log;
import com.garrevan.lib.util.XmlParserUtil;
import com.garrevan.lib.widget.BaseView;
import com.garrevan.lib.widget.BlockView;
import com.garrevan.lib.widget.ChartView;
import com.garrevan.lib.widget.LinearView;
import com.garrevan.lib.widget.ListView;
import com.garrevan.lib.widget.ViewView;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlContainer
{
    public static final String TAG = XmlContainer.class.getSimpleName();
    
    //存储资源UI的容器
    private Map<String, BaseView> views = new HashMap<String, BaseView>();
    
    //存储命令的数据结构
    private Map<String, DvidInfo> dvids = null;
    
    //存储组合UI的容器
    private Map<String, List<BaseView>> groups = null;
    
    //存储所有命令和更新处理器的列表
    private List<BaseAction> actions = null;
    
    /**
     * Application context from Global, handed to each widget constructor in readNodes; left null
     * by the one-argument constructor.
     */
    private Context context;
    
    /**
     * Size the layout was designed for; the root's designWidth and designHeight attributes replace
     * these defaults before the scale factor is chosen.
     */
    private float designWidth = 720;
    
    private float designHeight = 1234;
    
    /**
     * Screen size in pixels, with the status bar removed from the height; both stay 0 when the
     * one-argument constructor is used.
     */
    private float screenWidth = 0;
    
    private float screenHeight = 0;
    
    /**
     * Uniform design-to-pixel factor chosen in loadViewFromXml and used by getValue and getExtend.
     */
    private float percent = 0;
    
    /**
     * Extra vertical stretch set by reCalcView for the main screen, and 0 otherwise.
     */
    private float expendScacle = 0;
    
    /**
     * Horizontal offset derived from expendScacle in reCalcView.
     */
    private float leftMove = 0;
    
    /**
     * May carry a _main_ or _virtual_ prefix, which getRealDeviceId strips.
     */
    private String deviceId = null;
    
    /**
     * False marks a preview, which changes the scale choice, skips reCalcView and makes clear()
     * flag the device when a timer is still running.
     */
    private boolean isMain = false;
    
    /**
     * Set only through setDeviceNameView; updateDeviceName does nothing until then.
     */
    private BaseView deviceNameView = null;
    
    /**
     * Order matters: the screen size, the actions list and isMain must be set before
     * loadViewFromXml, because the scale choice reads them and relation parsing receives the
     * actions list.
     */
    public XmlContainer(String deviceId, Node n, boolean isMain)
    {
        context = Global.instance().getContext();
        screenWidth = ViewManager.getScreenWidth();
        // The status bar is subtracted so that height scaling works on the usable area only.
        screenHeight = ViewManager.getScreenHeight() - ViewManager.getStatusHeight();
        actions = new ArrayList<BaseAction>();
        
        Log.i(TAG, "ScreenWidth = " + screenWidth + "  ScreenHeight = " + screenHeight + "  Status height = " + ViewManager.getStatusHeight());
        
        this.deviceId = deviceId;
        this.isMain = isMain;
        loadViewFromXml(n);
    }
    
    /**
     * Creates an empty container with no context, no actions list and a zero screen size; views is
     * the only table that exists.
     */
    public XmlContainer(String deviceId)
    {
        this.deviceId = deviceId;
    }
    
    //添加view到views映射表中，方便按名称查找。
    private void addView(BaseView view)
    {
        if (views == null)
        {
            views = new HashMap<String, BaseView>();
        }
        
        if(view == null)
        {
            Log.e(TAG, "Add view is null");
            return;
        }
        
        String name = view.getName();
        // Unnamed views are not stored, and for a duplicate name the first view registered is
        // kept.
        if (name != null && !views.containsKey(name))
        {
            views.put(name, view);
        }
    }
    
    /**
     * 清空View
     */
    public void clear()
    {
        if (actions != null)
        {
            for (BaseAction action : actions)
            {
                // In a preview, a TimerAction that is still running marks the device as needing a
                // re-query before the action is cleared.
                if(isPreview() && action instanceof TimerAction && ((TimerAction)action).isRunning())
                {
                    Device device = DeviceManager.instance().getDevice(deviceId);
                    if(device != null)
                    {
                        device.setNeedReQuery(true);
                    }
                }
                
                action.clear();
            }
            actions.clear();
        }
        
        if (groups != null)
        {
            groups.clear();
        }
        
        if (views != null)
        {
            // Only the root view is destroyed explicitly; every other view is only dropped from
            // the map.
            if (views.get("root") != null)
            {
                views.get("root").destory();
            }
            
            views.clear();
        }
        
        if (dvids != null)
        {
            dvids.clear();
        }
        
        System.gc();
    }
    
    public BaseView getRootView()
    {
        return views.get("root");
    }
    
    public BaseView getMsgCountView()
    {
        return views != null ? views.get("CW_MSG_COUNT") : null;
    }
    
    /**
     * True as soon as any action is a running TimerAction, and false when there are no actions.
     */
    public boolean needReQuery()
    {
        boolean re = false;
        if(actions != null)
        {
            for(BaseAction ba : actions)
            {
                if(ba instanceof TimerAction && ((TimerAction)ba).isRunning())
                {
                    re = true;
                    break;
                }
            }
        }
        
        return re;
    }
    
    public BaseAction getAction(String aName)
    {
        // Linear search, so the first action in list order with that name wins; a null name or no
        // match gives null.
        if (actions != null && aName != null)
        {
            for (BaseAction action : actions)
            {
                if (aName.equals(action.getName()))
                {
                    return action;
                }
            }
        }
        
        return null;
    }
    
    public DataSource getDataSource(String name)
    {
        // A view wins over an action with the same name, and the object found is cast to
        // DataSource, so it must implement that interface.
        return getView(name) != null ? (DataSource)getView(name) : (getAction(name) != null ? (DataSource)getAction(name) : null);
    }
    
    public BaseView getView(String id)
    {
        return id == null ? null : views.get(id);
    }
    
    public DvidInfo getDvid(String id)
    {
        return (id != null && dvids != null) ? dvids.get(id) : null;
    }
    
    /**
     * 添加组合UI到容器中
     * @param gName 组合名称
     * @param childView 要添加到组合中的view
     */
    public void addGroup(String gName, BaseView childView)
    {
        if (groups == null)
        {
            groups = new HashMap<String, List<BaseView>>();
        }
        
        // Views accumulate in insertion order per group, and the same view can be added more than
        // once.
        if (groups.containsKey(gName))
        {
            groups.get(gName).add(childView);
        } else
        {
            List<BaseView> newGroup = new ArrayList<BaseView>();
            newGroup.add(childView);
            groups.put(gName, newGroup);
        }
    }
    
    //更新设备名称
    public void updateDeviceName(String newName)
    {
        if (deviceNameView != null)
        {
            deviceNameView.setText(newName, false);
        }
    }
    
    //记录设备名称控件
    public void setDeviceNameView(BaseView view)
    {
        deviceNameView = view;
    }
    
    public List<BaseView> getGroup(String gName)
    {
        return groups != null ? groups.get(gName) : null;
    }
    
    /**
     * 按缩放比例把设计尺寸换算为实际尺寸
     * 
     * @param pos 设计尺寸字符串
     * @return 实际尺寸
     */
    public float getValue(String pos)
    {
        // Scales uniformly by percent: with percent 1.5, the string 20 becomes 30. A non-numeric
        // string throws NumberFormatException.
        float value = Float.parseFloat(pos);
        return percent * value;
    }
    
    public float getWidth(String width)
    {
        // Scales by screen width alone rather than by percent: with a 1080 px screen and a 720
        // design width, 100 becomes 150.
        float value = Float.parseFloat(width);
        return screenWidth * value / designWidth;
    }
    
    public float getHeight(String height)
    {
        // Scales by usable height alone: 1800 px against a 1234 design height turns 617 into 900.
        float value = Float.parseFloat(height);
        return screenHeight * value / designHeight;
    }
    
    public float getLeftMove()
    {
        return leftMove;
    }
    
    public String getDeviceId()
    {
        return deviceId;
    }
    
    public String getRealDeviceId()
    {
        // At most one prefix is stripped, and _main_ is checked first: _main_abc and _virtual_abc
        // both give abc, and any other id is returned unchanged.
        return deviceId.startsWith("_main_") ? deviceId.substring("_main_".length()) :
            (deviceId.startsWith("_virtual_") ? deviceId.substring("_virtual_".length()) : deviceId);
    }
    
    public int getExtend()
    {
        // Half the horizontal slack left after scaling the design by percent, truncated: a 1080 px
        // screen, a 720 design width and percent 1.459 give (1080 - about 1050.3) / 2, which is
        // 14. It is 0 when percent came from the screen width.
        return (int)((screenWidth - (designWidth * percent)) / 2.0F);
    }
    
    public float getExpendScacle()
    {
        return expendScacle;
    }
    
    public boolean isPreview()
    {
        return !isMain;
    }
    
    /**
     * 从xml布局文件中提取控件信息。
     */
    private void loadViewFromXml(Node n)
    {
        // Only designWidth and designHeight are read here; readNodes later applies the root's full
        // attribute list to the root view.
        NamedNodeMap layMap = n.getAttributes();
        for (int i = 0; i < layMap.getLength(); i++)
        {
            Node attNode = layMap.item(i);
            if (attNode.getNodeName().equals("designWidth"))
            {
                designWidth = Float.parseFloat(attNode.getNodeValue());
            } else if (attNode.getNodeName().equals("designHeight"))
            {
                designHeight = Float.parseFloat(attNode.getNodeValue());
            }
        }
        
        // A design that is narrower than the screen by aspect ratio fits the height on the main
        // screen and the width in a preview; otherwise the width always fits. For example, design
        // 720x1234 (ratio 0.583) on a 1080x1800 screen (ratio 0.6) gives percent 1800/1234 ≈ 1.459
        // for the main screen and 1080/720 = 1.5 for a preview.
        if (designWidth / designHeight < screenWidth / screenHeight)  
        {  
            Log.i(TAG, "按照高度来处理 , designWidth = " + designWidth + "   designHeight = " + designHeight);
            if (isMain)	
            {    
                percent = screenHeight/designHeight;  
            } else	
            {    
                percent = screenWidth/designWidth;  
            }  
        } else  
        {  
            Log.i(TAG, "按照宽度来处理 , designWidth = " + designWidth + "   designHeight = " + designHeight);
            percent = screenWidth/designWidth;  
        }  
        
        // Runs only after percent is fixed; reCalcView then needs the finished tree with root
        // registered.
        readNodes(n);
        
        //只有主界面重新计算扩展比例，预览界面不处理
        if(isMain)
        {
            reCalcView("root");
        }
    }
    
    /**
     * These names are built by a recursive readNodes call, so their own children are processed.
     * Any other element becomes a leaf widget whose child elements are read only as listeners.
     */
    private boolean isLayoutNode(String node)
    {
        return node.equals("linear") || node.equals("list") || node.equals("chart") || node.equals("frame") || node.equals("block") || node.equals("scroll")
                || node.equals("tabs") || node.equals("tab");
    }
    
    /**
     * 递归处理子节点，构建xml文件中描述的控件树
     */
    private BaseView readNodes(Node n)
    {
        BaseView view = null;
        // root, page and tab become LinearView. Any other name maps by reflection to
        // com.garrevan.lib.widget.<name>View, which needs a Context constructor. If there is no match
        // or construction fails, view stays null and addView only logs it.
        if (n.getNodeName().equals("root"))
        {
            view = new LinearView(context);
            ((LinearView)view).setName("root");
        } else if (n.getNodeName().equals("page") || n.getNodeName().equals("tab"))
        {
            view = new LinearView(context);
        } else
        {
            Class<?> viewClazz = XmlParserUtil.loadClassByName("com.garrevan.lib.widget", n.getNodeName(), "View");
            if (viewClazz == null)
            {
                view = null;
            } else
            {
                try
                {
                    Constructor<?> cons = viewClazz.getConstructor(new Class[] { Context.class });
                    view = (BaseView)cons.newInstance(new Object[] { context });
                } catch (Exception e)
                {
                    Log.e(TAG, e.getMessage() + n.getNodeName());
                }
            }
        }
        
        // setXmlContainer comes before the attributes so that attribute handling already has this
        // container available; attributes are applied in DOM order.
        NamedNodeMap layMap = n.getAttributes();
        if (view != null)
        {
            view.setXmlContainer(this);
            for (int i = 0; i < layMap.getLength(); i++)
            {
                Node attNode = layMap.item(i);
                view.setAttribute(attNode.getNodeName(), attNode.getNodeValue());
            }
        }
        
        if (n.getNodeName().equals("page"))
        {
            Log.e(TAG, "Current page is = " + view.getName());
        }
        
        // The parent is registered before its children, so it wins a name clash with any of its
        // descendants.
        addView(view);
        
        NodeList nl = n.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++)
        {
            Node node = nl.item(i);
            // Text and comment nodes are skipped; only element children are handled.
            if (node.getNodeType() == Node.ELEMENT_NODE)
            {
                String nodeName = node.getNodeName();
                //关系节点计算并创建映射表 dvids
                if (nodeName.equals("relation"))
                {
                    // Each relation element replaces the whole dvids map, so only the last one's
                    // table survives. The call receives the shared actions list.
                    dvids = XmlParserUtil.readRelation(node, this, actions);
                } //弹出式窗口不添加到主view结构里面，只存入views映射表里面
                else if (nodeName.equals("dialog") || nodeName.equals("commonDialog") || nodeName.equals("drop") || nodeName.equals("floatMenu")
                        || nodeName.equals("page"))
                {
                    // The popup's own descendants are still registered by name, and relation or
                    // listener elements inside it still update the shared tables.
                    readNodes(node);
                } //根据节点名称区分常规节点和布局节点，并完成创建控件树
                else
                {
                    if(isLayoutNode(nodeName))
                    {
                        // Layout children are attached to the parent only when they were created.
                        BaseView tmpView = readNodes(node);
                        if (tmpView != null)
                        {
                            view.addChild(tmpView);
                        }
                    } else
                    {
                        NamedNodeMap viewAttrs = node.getAttributes();
                        BaseView tmpView = null;
                        // listener, logic and callback elements configure the current parent
                        // instead of creating a child; logic requires the parent to be a ListView
                        // and callback a ChartView.
                        if (node.getNodeName().equals("listener"))
                        {
                            view.addListener(XmlParserUtil.readListener(node, actions));
                        } else if (node.getNodeName().equals("logic"))
                        {
                            ((ListView)view).setLogic(XmlParserUtil.readConditions(node, actions));
                        } else if (node.getNodeName().equals("callback"))
                        {
                            ((ChartView)view).setCallback(XmlParserUtil.readConditions(node, actions));
                        } else
                        {
                            // Resolved the same way as the node itself at the top of this method;
                            // an unknown name leaves tmpView null, and the element is ignored.
                            Class<?> tmpClazz = XmlParserUtil.loadClassByName("com.garrevan.lib.widget", node.getNodeName(), "View");
                            if (tmpClazz == null)
                            {
                                tmpView = null;
                            } else
                            {
                                try
                                {
                                    Constructor<?> cons = tmpClazz.getConstructor(new Class[] { Context.class });
                                    tmpView = (BaseView)cons.newInstance(new Object[] { context });
                                } catch (Exception e)
                                {
                                    Log.e(TAG, e.getMessage() + node.getNodeName());
                                }
                            }
                        }
                        
                        //一般view节点处理（add、listener、action）
                        if (tmpView != null)
                        {
                            tmpView.setXmlContainer(this);
                            for (int k = 0; k < viewAttrs.getLength(); k++)
                            {
                                Node n2 = viewAttrs.item(k);
                                tmpView.setAttribute(n2.getNodeName(), n2.getNodeValue());
                            }
                            // A leaf is attached and registered, and only then are its listeners
                            // read from its own child elements.
                            view.addChild(tmpView);
                            addView(tmpView);
                            tmpView.setListeners(XmlParserUtil.readListeners(node, actions));
                        }
                    }
                }
            }
        }
        // Null when the element name maps to no widget.
        return view;
    }
    
    public void reCalcView(String rootName)
    {
        int totalHeight = 0;
        // loadViewFromXml calls this with root for the main screen; the name must already be
        // registered.
        BaseView root = views.get(rootName);
        List<BaseView> childrenViews = root.getChildren();
        if (childrenViews == null)
        {
            return;
        }
        
        //只累计可见的BlockView和ViewView的高度
        for (BaseView v : childrenViews)
        {
            // The class must match exactly, so subclasses of BlockView or ViewView are not
            // counted, and a view whose visibility is gone adds nothing.
            if(v.getClass() == BlockView.class || v.getClass() == ViewView.class)
            {
                if(v.getVisiable().equals("gone"))
                {
                    continue;
                }
                totalHeight += v.getH();
            }
        }
        
        // needExpend is how much taller, relative to its width, the design is than the screen
        // (negative when the screen is taller), and calcExpend is the free height as a fraction of
        // the measured content. The smaller of the two is halved, and leftMove is half the screen
        // width times that. Example: design 720x1234 on a 1080x1800 screen gives needExpend 1.714
        // - 1.667 ≈ 0.047; content totalling 1600 gives calcExpend 0.125, so expendScacle ≈ 0.0236
        // and leftMove ≈ 12.8.
        float hwHeight = designHeight / designWidth;
        float swHeight = screenHeight / screenWidth;
        float needExpend = hwHeight - swHeight;
        float calcExpend = (screenHeight - totalHeight) / totalHeight;
        expendScacle = needExpend > calcExpend ? calcExpend : needExpend;
        Log.i(TAG, "NeedExpend=" + needExpend + "  calcExpend=" + calcExpend + "  expendScacle=" + expendScacle);
        expendScacle /= 2;
        leftMove = screenWidth * expendScacle / 2;
    }
}
