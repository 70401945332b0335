/*
 * Loads bitmaps by path off the UI thread, looking in three places in turn: an in-memory map of
 * soft references, a file under the activity's cache directory, and a download queued for one
 * worker thread. loadImage returns a bitmap at once when it finds one. Otherwise it gives the
 * callback a scaled placeholder from assets, queues a task, wakes the worker and returns null. The
 * worker downloads, decodes and scales each image to newBmpWidth, then posts the task to a Handler
 * so the callback runs on the thread that built the loader, and caches and saves the image.
 * saveDir and newBmpWidth are read by both loadImage and the worker, so they should be set before
 * loading starts. quit stops the loop.
 */
package com.zentavex.service;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 异步下载图片的类
 */
public class AsyncImageLoader {
    //私有变量
    private Handler handler;
    /**
     * Soft references let the collector drop bitmaps when memory is short; loadImage removes an
     * entry once its reference has been cleared.
     */
    private Map<String, SoftReference<Bitmap>> caches; //缓冲区的图片（工作线程写入，UI线程读取）
    /**
     * contains on this list uses ImageLoadTask.equals, so two queued tasks for the same path count
     * as one.
     */
    private List<ImageLoadTask> tasks; //下载的任务（UI线程加入，工作线程取出）
    private boolean isLoop; //是否循环
    private Thread workThread; //工作线程
    private HttpService httpService; //Http服务
    private BitmapService bitmapService; //操作Bitmap的服务
    private Activity activity;
    /**
     * Joined directly between the cache directory path and the file name, so it needs its own
     * separators: "/img/" gives ".../cache/img/a.png".
     */
    private  String saveDir;
    /**
     * Passed to bitmapService.getBitmap as the target width, both for downloaded images and for
     * the placeholder.
     */
    private  int newBmpWidth;

    public int getNewBmpWidth() {
		return newBmpWidth;
	}

	public void setNewBmpWidth(int newBmpWidth) {
		this.newBmpWidth = newBmpWidth;
	}

	public void setSaveDir(String saveDir) {
        this.saveDir = saveDir;
    }

	/*
	参数提供一个上下文对象，以放置图片内部存储器上的工作目录
	 */
    public AsyncImageLoader(Activity activity) {
        caches = new ConcurrentHashMap<String, SoftReference<Bitmap>>();
        this.activity = activity;
        //完成后的处理
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Only what 0 is handled; the worker sends it with the finished ImageLoadTask as
                // obj.
                switch (msg.what) {
                    case 0:
                        ImageLoadTask task = (ImageLoadTask) msg.obj;
                        // Runs on the handler's thread and passes the scaled bitmap with the
                        // task's real path.
                        task.callback.imageLoaded(task.path, task.bitmap);
                        break;
                }
            }
        };

        tasks = Collections.synchronizedList(new ArrayList<ImageLoadTask>());
        //开始工作线程
        isLoop = true;
        httpService = new HttpService();
        bitmapService = new BitmapService();
        workThread = new Thread() {
            @Override
            public void run() {
                // Tasks are taken oldest first; when the list is empty the thread waits on itself,
                // and loadImage and quit wake it with notify on the same object. The list is checked
                // again under that lock, so a task added just before the wait is not missed.
                while (isLoop) {
                    //还有未完成的任务，先做任务
                    while (tasks.size() > 0 && isLoop) {
                        // Holds the full-size decode, so it can be recycled once the scaled copy
                        // has been sent, cached and saved.
                        Bitmap temp=null;
                        try {
                            //取出下载任务
                            ImageLoadTask task = tasks.remove(0);
                            //获取数据
                            byte[] data = httpService.getBytes(task.path, null, 1);
                            if (data != null) {
                                temp = bitmapService.getBitmap(data);
                                task.bitmap =bitmapService.getBitmap(temp,newBmpWidth);
                                //发送消息给handler
                                Message msg = Message.obtain();
                                msg.what = 0;
                                msg.obj = task;
                                handler.sendMessage(msg);
                                //加入缓冲
                                caches.put(task.path, new SoftReference<Bitmap>(task.bitmap));
                            }
                            //不论是否成功都需要保存一个图片到工作目录，防止出现异常时可以加载
                            String path = activity.getCacheDir().getAbsolutePath() + saveDir + task.path.substring(task.path.lastIndexOf('/') + 1);
                            bitmapService.save(task.bitmap, path);
                            if (temp!=null)
                            {
                            	//清理
                            	temp.recycle();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    //未循环
                    if (!isLoop)
                        break;

                    //无任务，睡眠
                    synchronized (this) {
                        try {
                            // An interrupt is only logged; the outer loop then checks isLoop and
                            // the list again.
                            if (tasks.isEmpty() && isLoop)
                                wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        };
        workThread.start();
    }

    //加载关闭
    public void quit() {
        // isLoop is cleared before the notify, so a waiting worker wakes and exits. A download
        // already running finishes first, because isLoop is checked only between tasks.
        isLoop = false;
        synchronized (workThread) {
            workThread.notify();
        }
    }

    //加载，底层使用异步加载
    public Bitmap loadImage(String path, Callback callback) {
        Bitmap bm = null;
        //从缓冲读取
	    SoftReference<Bitmap> sr = null;
    	// A key whose reference has been cleared falls through to the disk lookup after its entry
    	// is removed.
    	if (this.caches.containsKey(path)) {
        	sr = caches.get(path);
	        bm = sr.get();
	        if (bm != null)
        	    return bm;
        	else
        	    //缓存中已有，但是bitmap为空，证明之前在绑定给UI后因内存不够，而被GC了
        	    this.caches.remove(path);
    	}

        //从工作目录读取
        String savePath = activity.getCacheDir().getAbsolutePath() + saveDir + path.substring(path.lastIndexOf('/') + 1);
        // A disk hit is not put into caches, so every call for that path reads the file again.
        bm = bitmapService.getBitmap(savePath);
        if (bm != null)
        {
        	// 这里对磁盘中的图片大小不做处理。
            return bm;
        }
        else
        {
        	// 在做图片下载前，先绑定一张默认图片给UI
            ImageLoadTask task = new ImageLoadTask();
            task.path = path;
            task.callback = callback;
            //此处设置assets中的默认图片
            Bitmap tempBm;
			try {
				InputStream in = activity.getResources().getAssets().open("logo2.png");
				tempBm=BitmapFactory.decodeStream(in);
				in.close();
				Bitmap bmp2=bitmapService.getBitmap(tempBm,newBmpWidth);
				tempBm.recycle();
				// The placeholder is delivered with an empty path, while the real image later
				// arrives with task.path.
				task.callback.imageLoaded("", bmp2);

			} catch (IOException e) {
				// If the asset fails to open, no placeholder is sent, but the task is still queued
				// below.
				e.printStackTrace();
			}
            
            //下载任务不存在，则加入任务
            if (!tasks.contains(task)) {
            	// 均加入到一个列表中（同步）并由new Thread()中(异步)负责下载、解码、缩放、绑定、写入缓存
                tasks.add(task);
                // Locking the worker object is required for notify; it wakes the worker if it is
                // waiting on itself.
                synchronized (workThread) {
                    workThread.notify();
                }    	
            }                    
        }
              
        // null means the image will come later through the callback.
        return null;
    }

    //回调函数
    public interface Callback {
        void imageLoaded(String path, Bitmap bm);
    }

    //任务
    public class ImageLoadTask {
        private String path; //图片下载地址
        private Callback callback; //回调
        private Bitmap bitmap; //图片


        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        public void setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        @Override
        public boolean equals(Object o) {
            // Only the path is compared, so tasks with different callbacks are equal.
            ImageLoadTask task = (ImageLoadTask) o;
            return path.equals(task.path);
        }
    }
}
