/*
 * Holds a fixed catalog of tool descriptors together with the category labels that go with it.
 * Each descriptor pairs a tool name with a category string and a short summary. The category
 * strings are the only link to the labels list, so the two lists must be kept in step by hand.
 */
package com.velsazo.ui.data

/**
 * As a Kotlin object, both lists are built once on first access and shared by every caller. Tools
 * cannot be added or removed at runtime through this code.
 */
object ToolCatalog {
    /**
     * Entries are grouped by category, in the same order as the labels in categories. The grouping
     * comes only from the category field. Names such as rename_function and find_jni_methods, and
     * the unprefixed eDBG names such as break and run, carry no group prefix, so code that groups
     * tools must read category and not parse name. Every name here is distinct; a new entry should
     * keep that so that a name identifies one tool. A new tool's category must match a label
     * exactly, including case and spacing as in "eBPF DEX", or it will fall under no label.
     */
    val tools = listOf(
        // ── Radare2 core ───────────────────────────────────────────────
        McpTool("r2_open_file", "R2", "打开二进制文件并创建分析会话"),
        McpTool("r2_analyze_file", "R2", "对已打开文件执行 aaa 深度分析"),
        McpTool("r2_run_command", "R2", "执行任意 radare2 命令"),
        McpTool("r2_list_functions", "R2", "列出识别到的函数"),
        McpTool("r2_list_strings", "R2", "提取字符串"),
        McpTool("r2_get_xrefs", "R2", "查询交叉引用"),
        McpTool("r2_get_info", "R2", "获取头部/架构/保护信息"),
        McpTool("r2_decompile_function", "R2", "反编译指定函数"),
        McpTool("r2_disassemble", "R2", "反汇编指定地址"),
        McpTool("r2_analyze_target", "R2", "按策略执行分析"),
        McpTool("r2_manage_xrefs", "R2", "管理交叉引用"),
        McpTool("r2_config_manager", "R2", "管理 r2 配置项"),
        McpTool("r2_analysis_hints", "R2", "设置分析提示"),
        McpTool("rename_function", "R2", "重命名函数"),
        McpTool("simulate_execution", "R2", "ESIL 模拟执行"),
        McpTool("batch_decrypt_strings", "R2", "批量模拟解密字符串"),
        McpTool("scan_crypto_signatures", "R2", "扫描加密算法特征"),
        McpTool("apply_hex_patch", "R2", "应用十六进制补丁"),
        McpTool("find_jni_methods", "R2", "定位 JNI 导出"),
        McpTool("r2_close_session", "R2", "关闭会话"),
        McpTool("r2_test", "R2", "检测 R2 原生库状态"),

        // ── unidbg ─────────────────────────────────────────────────────
        McpTool("unidbg_status", "unidbg", "检查 unidbg 与 Android Unicorn 后端"),
        McpTool("unidbg_load_library", "unidbg", "创建 ARM64 仿真器并加载 SO"),
        McpTool("unidbg_list_symbols", "unidbg", "列出导出符号"),
        McpTool("unidbg_call_function", "unidbg", "按符号或偏移执行原生函数"),
        McpTool("unidbg_close_session", "unidbg", "关闭仿真会话"),

        // ── eDBG ───────────────────────────────────────────────────────
        McpTool("status", "eDBG", "查看 eDBG 调试状态"),
        McpTool("attach", "eDBG", "附加调试目标"),
        McpTool("info_file", "eDBG", "查看当前目标信息"),
        McpTool("break", "eDBG", "设置断点"),
        McpTool("info_break", "eDBG", "查看断点列表"),
        McpTool("run", "eDBG", "启动目标并等待断点"),
        McpTool("continue", "eDBG", "继续运行"),
        McpTool("info_register", "eDBG", "查看寄存器"),
        McpTool("examine", "eDBG", "读取内存"),
        McpTool("list", "eDBG", "反汇编当前地址"),
        McpTool("backtrace", "eDBG", "查看调用栈"),
        McpTool("write_memory", "eDBG", "写入内存"),
        McpTool("dump", "eDBG", "导出内存区域"),
        McpTool("quit", "eDBG", "清空调试上下文"),

        // ── LogFox ─────────────────────────────────────────────────────
        McpTool("logfox_status", "LogFox", "查看 LogFox 状态"),
        McpTool("logfox_start", "LogFox", "启动后台采集"),
        McpTool("logfox_stop", "LogFox", "停止后台采集"),
        McpTool("logfox_recent_logs", "LogFox", "读取最近日志"),
        McpTool("logfox_search_logs", "LogFox", "搜索日志"),
        McpTool("logfox_list_filters", "LogFox", "列出持久过滤器"),
        McpTool("logfox_save_filter", "LogFox", "保存过滤器"),
        McpTool("logfox_delete_filter", "LogFox", "删除过滤器"),
        McpTool("logfox_list_crashes", "LogFox", "列出崩溃快照"),
        McpTool("logfox_get_crash", "LogFox", "读取崩溃详情"),
        McpTool("logfox_start_recording", "LogFox", "开始录制日志"),
        McpTool("logfox_stop_recording", "LogFox", "停止录制"),
        McpTool("logfox_export_logs", "LogFox", "导出日志"),
        McpTool("logfox_list_recordings", "LogFox", "列出导出文件"),
        McpTool("logfox_get_recording", "LogFox", "读取导出文件内容"),

        // ── eBPF DEX Dumper ────────────────────────────────────────────
        McpTool("ebpfdex_status", "eBPF DEX", "查看 eBPFDexDumper 状态"),
        McpTool("ebpfdex_install", "eBPF DEX", "安装运行时"),
        McpTool("ebpfdex_dump", "eBPF DEX", "启动 DEX dump"),
        McpTool("ebpfdex_stop_dump", "eBPF DEX", "停止 dump"),
        McpTool("ebpfdex_fix", "eBPF DEX", "修复 dump 结果"),
        McpTool("ebpfdex_offsets", "eBPF DEX", "定位 libart offset"),
        McpTool("ebpfdex_logs", "eBPF DEX", "读取后台日志"),
        McpTool("ebpfdex_outputs", "eBPF DEX", "列出输出文件"),
        McpTool("ebpfdex_command", "eBPF DEX", "执行原生命令"),

        // ── Blutter ────────────────────────────────────────────────────
        McpTool("blutter_status", "Blutter", "查看 Blutter 状态"),
        McpTool("blutter_list_apps", "Blutter", "列出已安装应用"),
        McpTool("blutter_export_source", "Blutter", "导出源码包"),
        McpTool("blutter_prepare_target", "Blutter", "提取 Flutter 目标包"),
        McpTool("blutter_host_guide", "Blutter", "生成终端执行指令"),

        // ── Local operations ───────────────────────────────────────────
        McpTool("os_list_dir", "系统", "列出目录"),
        McpTool("os_read_file", "系统", "读取文本文件"),
        McpTool("termux_command", "系统", "执行 Termux 命令"),
        McpTool("termux_save_script", "系统", "保存脚本到 Termux"),
        McpTool("sqlite_query", "系统", "执行 SQLite 查询"),
        McpTool("read_logcat", "系统", "读取 logcat")
    )

    /**
     * Every label after the first equals a category string used in tools, in the order the groups
     * appear there. The first label is used by no tool, so a filter that compares a label against
     * category finds no tools for it unless that label is handled separately. Adding a category
     * needs a matching label here.
     */
    val categories = listOf("全部", "R2", "unidbg", "eDBG", "LogFox", "eBPF DEX", "Blutter", "系统")
}
